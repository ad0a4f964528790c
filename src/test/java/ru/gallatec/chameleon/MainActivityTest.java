/*
 * Checks that launching MainActivity registers all three plugins on the bridge under their ids,
 * and that a real bridge call resolves with the app's package id.
 */
package ru.gallatec.chameleon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends AppTestCase {
  @Test
  public void startsTheBridgeWithThePluginsAndAnswersACall() throws Exception {
    launch();

    assertNotNull(activity.getBridge().getPlugin("ChameleonAttachment"));
    assertNotNull(activity.getBridge().getPlugin("ChameleonUpdater"));
    assertNotNull(activity.getBridge().getPlugin("ChameleonPushBridge"));
    JSONObject info = resolved("ChameleonUpdater", "getAppInfo", new JSONObject());
    assertEquals("ru.gallatec.chameleon", info.getString("packageId"));
  }
}
