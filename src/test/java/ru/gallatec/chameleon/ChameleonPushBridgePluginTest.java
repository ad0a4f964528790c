/*
 * Tests how the push bridge plugin turns the extras and data URI of MainActivity's intents into a
 * pending open payload with dialogId, messageId and url. The launch intent and each later
 * onNewIntent feed this payload. getPendingOpen returns it once, and pushOpen listeners receive
 * it.
 */
package ru.gallatec.chameleon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ChameleonPushBridgePluginTest extends AppTestCase {
  private Intent openIntent(String dialogId, String messageId) {
    // An explicit intent for MainActivity, so Robolectric launches it with these extras.
    return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
      .putExtra("dialogId", dialogId)
      .putExtra("messageId", messageId);
  }

  private JSONObject pendingOpen() throws Exception {
    return resolved("ChameleonPushBridge", "getPendingOpen", new JSONObject());
  }

  private void assertNothingPending() throws Exception {
    JSONObject payload = pendingOpen();
    // isNull is true both for a missing key and for JSON null.
    assertTrue(payload.isNull("dialogId"));
    assertTrue(payload.isNull("messageId"));
    assertTrue(payload.isNull("url"));
  }

  @Test
  public void returnsTheLaunchPayloadOnce() throws Exception {
    launch(openIntent("dialog-7", "message-9"));

    JSONObject payload = pendingOpen();
    assertEquals("dialog-7", payload.getString("dialogId"));
    assertEquals("message-9", payload.getString("messageId"));
    assertTrue(payload.isNull("url"));
    // A second read finds nothing: getPendingOpen consumed the payload.
    assertNothingPending();
  }

  @Test
  public void aNewIntentReplacesAnUnreadPayloadAndReachesListeners() throws Exception {
    launch(openIntent("dialog-1", "message-1"));
    String listener = listen("ChameleonPushBridge", "pushOpen");
    // The payload that is still pending reaches a listener as soon as it is added.
    assertEquals("dialog-1", awaitAnswer(listener).getJSONObject("data").getString("dialogId"));

    Intent newIntent = openIntent("dialog-2", "message-2");
    controller.newIntent(newIntent);

    assertEquals(newIntent, activity.getIntent());
    assertEquals("dialog-2", awaitAnswer(listener).getJSONObject("data").getString("dialogId"));
    // The new intent replaced the unread launch payload, so message-1 is gone.
    assertEquals("message-2", pendingOpen().getString("messageId"));
    assertNothingPending();
  }

  @Test
  public void takesTheDataUriForABlankUrlAndTextForOtherExtras() throws Exception {
    // With a blank url the data URI is used instead, and a long extra such as 42L comes back as
    // the text "42".
    Intent intent = openIntent(null, null).putExtra("messageId", 42L).putExtra("url", " ").setData(Uri.parse("chameleon://dialog/5"));
    launch(intent);

    JSONObject payload = pendingOpen();
    assertTrue(payload.isNull("dialogId"));
    assertEquals("42", payload.getString("messageId"));
    assertEquals("chameleon://dialog/5", payload.getString("url"));
  }

  @Test
  public void keepsNothingFromAnIntentOfBlankValues() throws Exception {
    // Blank or whitespace-only strings count as absent.
    launch(openIntent(" ", "").putExtra("url", ""));

    assertNothingPending();
  }
}
