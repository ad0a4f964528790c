/*
 * Hands the target of an incoming Android Intent to JavaScript. captureIntent pulls dialogId,
 * messageId and url out of the intent into a payload kept in a static field, and emits it as a
 * pushOpen event when a plugin instance is loaded. load emits any payload captured before the
 * plugin existed. getPendingOpen returns the stored payload once and clears it, or returns
 * all-null fields when nothing is stored.
 */
package ru.gallatec.chameleon;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ChameleonPushBridge")
public class ChameleonPushBridgePlugin extends Plugin {
  /**
   * Static so that captureIntent, which can run before the plugin loads, can reach the live
   * instance. It is cleared on destroy only if it still points to this object.
   */
  private static ChameleonPushBridgePlugin instance;
  private static JSObject pendingOpenPayload;

  @Override
  public void load() {
    super.load();
    instance = this;
    flushPendingOpenPayload();
  }

  @Override
  protected void handleOnDestroy() {
    if (instance == this) {
      instance = null;
    }
    super.handleOnDestroy();
  }

  @PluginMethod
  public void getPendingOpen(PluginCall call) {
    JSObject payload = consumePendingOpenPayload();
    if (payload == null) {
      payload = new JSObject();
      payload.put("dialogId", JSObject.NULL);
      payload.put("messageId", JSObject.NULL);
      payload.put("url", JSObject.NULL);
    }
    call.resolve(payload);
  }

  public static void captureIntent(Intent intent) {
    JSObject payload = extractPayload(intent);
    if (payload == null) return;

    // A newer intent replaces any payload that has not yet been read.
    pendingOpenPayload = payload;
    flushPendingOpenPayload();
  }

  private static void flushPendingOpenPayload() {
    ChameleonPushBridgePlugin currentInstance = instance;
    // Emitting does not clear the payload, so after a pushOpen event getPendingOpen still returns
    // it once. The true argument asks Capacitor to keep the event for listeners added later.
    if (currentInstance == null || pendingOpenPayload == null) return;

    currentInstance.notifyListeners("pushOpen", pendingOpenPayload, true);
  }

  private static JSObject consumePendingOpenPayload() {
    JSObject payload = pendingOpenPayload;
    pendingOpenPayload = null;
    return payload;
  }

  private static JSObject extractPayload(Intent intent) {
    if (intent == null) {
      return null;
    }

    Bundle extras = intent.getExtras();
    String dialogId = readString(extras, "dialogId");
    String messageId = readString(extras, "messageId");
    String url = readString(extras, "url");

    // The intent's data URI stands in for a missing or blank url extra.
    if (isBlank(url) && intent.getDataString() != null) {
      url = intent.getDataString();
    }

    if (isBlank(dialogId) && isBlank(messageId) && isBlank(url)) {
      return null;
    }

    JSObject payload = new JSObject();
    payload.put("dialogId", isBlank(dialogId) ? JSObject.NULL : dialogId);
    payload.put("messageId", isBlank(messageId) ? JSObject.NULL : messageId);
    payload.put("url", isBlank(url) ? JSObject.NULL : url);
    return payload;
  }

  private static String readString(Bundle extras, String key) {
    if (extras == null || !extras.containsKey(key)) return null;
    // Extras of any type are turned into text, e.g. an int 42 becomes 42.
    Object value = extras.get(key);
    return value == null ? null : String.valueOf(value);
  }

  private static boolean isBlank(String value) {
    return value == null || value.trim().isEmpty();
  }
}
