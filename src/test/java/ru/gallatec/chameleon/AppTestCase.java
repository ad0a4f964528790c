package ru.gallatec.chameleon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Starts the app as Android does (MainActivity through Robolectric) and calls plugins as the web
 * layer does: a message posted to the bridge's "androidBridge" interface, the answer read from the
 * script the bridge evaluates in the WebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestCase.ShadowServiceWorkerController.class)
public abstract class AppTestCase {
  private static final long TIMEOUT_MS = 10_000;

  protected ActivityController<MainActivity> controller;
  protected MainActivity activity;
  private int nextCallbackId;
  private String lastAnswerScript;

  @Before
  public void installWebViewAndClearFileProviderRoots() throws Exception {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "124.0.6367.82";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    // FileProvider keeps each authority's roots in a static map, while every test has new folders.
    Field cache = FileProvider.class.getDeclaredField("sCache");
    cache.setAccessible(true);
    ((Map<?, ?>) cache.get(null)).clear();
  }

  @After
  public void finishActivity() {
    if (controller != null) {
      controller.pause().stop().destroy();
    }
  }

  protected void launch(Intent intent) {
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
  }

  protected void launch() {
    launch(new Intent(Intent.ACTION_MAIN));
  }

  /** Posts a call as the web layer does and returns its callbackId. */
  protected String post(String pluginId, String methodName, JSONObject options) throws Exception {
    String callbackId = String.valueOf(++nextCallbackId);
    JSONObject message = new JSONObject()
      .put("callbackId", callbackId)
      .put("pluginId", pluginId)
      .put("methodName", methodName)
      .put("options", options);
    WebView webView = activity.getBridge().getWebView();
    MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    handler.postMessage(message.toString());
    return callbackId;
  }

  /** Waits for the next answer the bridge sends to callbackId: {success, data | error}. */
  protected JSONObject awaitAnswer(String callbackId) throws Exception {
    WebView webView = activity.getBridge().getWebView();
    long deadline = System.currentTimeMillis() + TIMEOUT_MS;
    while (System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle();
      String script = shadowOf(webView).getLastEvaluatedJavascript();
      // Each answer is a new script object: one already taken is not read again.
      if (script != lastAnswerScript && script.startsWith("window.Capacitor.fromNative(")) {
        JSONObject answer = new JSONObject(script.substring(28, script.length() - 1));
        if (callbackId.equals(answer.getString("callbackId"))) {
          lastAnswerScript = script;
          return answer;
        }
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no answer for callback " + callbackId);
  }

  protected JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
    return awaitAnswer(post(pluginId, methodName, options));
  }

  protected JSONObject resolved(String pluginId, String methodName, JSONObject options) throws Exception {
    JSONObject answer = call(pluginId, methodName, options);
    if (!answer.getBoolean("success")) {
      fail("rejected: " + answer.getJSONObject("error"));
    }
    JSONObject data = answer.optJSONObject("data");
    return data != null ? data : new JSONObject();
  }

  protected JSONObject rejected(String pluginId, String methodName, JSONObject options) throws Exception {
    JSONObject answer = call(pluginId, methodName, options);
    assertEquals(false, answer.getBoolean("success"));
    return answer.getJSONObject("error");
  }

  /** Adds a listener for eventName and returns its callbackId, which then receives each event. */
  protected String listen(String pluginId, String eventName) throws Exception {
    return post(pluginId, "addListener", new JSONObject().put("eventName", eventName));
  }

  /** Robolectric has no WebView provider; the bridge only hands the controller a client. */
  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
    @Implementation
    public static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }
}
