/*
 * Tests the updater plugin's calls through the bridge: reading app info, downloading an APK
 * through DownloadManager, opening the installer and opening the unknown sources settings.
 * Robolectric's DownloadManager shadow only records requests, so the test itself writes the file,
 * sets the status and sends the completion broadcast. downloadVersion2 runs the full successful
 * path. Later tests build on it to check the stored installer state, what happens when the APK
 * file disappears, and reopening the installer.
 */
package ru.gallatec.chameleon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.file.Files;

public class ChameleonUpdaterPluginTest extends AppTestCase {
  /**
   * The installer intent must carry exactly this content URI, because the fake installer below
   * resolves only for it.
   */
  private static final String APK_URI = "content://ru.gallatec.chameleon.fileprovider/updates/chameleon-2.apk";

  @Before
  public void start() {
    launch();
    // Robolectric keeps this flag in a static field that is not reset between tests.
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
  }

  private void allowInstallsAndAddInstaller() {
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    ResolveInfo installer = new ResolveInfo();
    installer.activityInfo = new ActivityInfo();
    installer.activityInfo.packageName = "com.android.packageinstaller";
    installer.activityInfo.name = "com.android.packageinstaller.InstallStart";
    // The resolve info is tied to this exact intent, so the plugin finds an installer only when
    // its intent action and URI match.
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
      new Intent(Intent.ACTION_INSTALL_PACKAGE, Uri.parse(APK_URI)), installer);
  }

  /** Starts the download as the web layer does and returns DownloadManager's request. */
  private ShadowDownloadManager.ShadowRequest startDownload(JSONObject options) throws Exception {
    JSONObject started = resolved("ChameleonUpdater", "downloadAndInstall", options);
    assertTrue(started.getBoolean("started"));
    DownloadManager downloads = activity.getSystemService(DownloadManager.class);
    // The plugin returns downloadId as a string; it is parsed to look up the recorded request.
    return shadowOf(shadowOf(downloads).getRequest(Long.parseLong(started.getString("downloadId"))));
  }

  /** DownloadManager's part: the download ends with this status and the completion broadcast. */
  private void finish(ShadowDownloadManager.ShadowRequest request, int status) throws Exception {
    if (status == DownloadManager.STATUS_SUCCESSFUL) {
      // Only a successful download leaves a file, and the plugin later checks that the file
      // exists.
      Files.write(new File(request.getDestination().getPath()).toPath(), new byte[] {'P', 'K'});
    }
    // This status is what the plugin reads when it queries the download after the broadcast.
    request.setStatus(status);
    // The download provider is another app, so only an exported receiver gets its broadcast.
    assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().stream().anyMatch(receiver ->
      receiver.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        && (receiver.flags & Context.RECEIVER_EXPORTED) != 0));
    // The download id extra lets the plugin's receiver match the broadcast to its own request.
    activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
      .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.getId()));
  }

  private void downloadVersion2() throws Exception {
    allowInstallsAndAddInstaller();
    // The listener is added before the download starts, so it is in place when the completion
    // event is sent.
    String completed = listen("ChameleonUpdater", "updateDownloadCompleted");
    ShadowDownloadManager.ShadowRequest request = startDownload(new JSONObject()
      .put("url", "http://127.0.0.1/chameleon-2.apk").put("fileName", "chameleon-2").put("versionCode", 2));
    assertEquals(new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "chameleon-2.apk"),
      new File(request.getDestination().getPath()));
    finish(request, DownloadManager.STATUS_SUCCESSFUL);

    JSONObject event = awaitAnswer(completed).getJSONObject("data");
    assertEquals("chameleon-2.apk", event.getString("fileName"));
    assertTrue(event.getBoolean("installerOpened"));
    // versionCode 2 from the request comes back in the event and, in
    // reportsAndForgetsThePendingInstall, in the installer state.
    assertEquals(2, event.getLong("versionCode"));
    assertInstallerStarted();
  }

  private void assertInstallerStarted() {
    Intent installer = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
    assertEquals(APK_URI, installer.getDataString());
  }

  @Test
  public void reportsTheInstalledVersion() throws Exception {
    JSONObject info = resolved("ChameleonUpdater", "getAppInfo", new JSONObject());

    // These values come from the manifest of the app under test.
    assertEquals("1.0", info.getString("versionName"));
    assertEquals(1, info.getLong("versionCode"));
    assertEquals("ru.gallatec.chameleon", info.getString("packageId"));
    // False because start cleared the flag.
    assertFalse(info.getBoolean("canRequestPackageInstalls"));
  }

  @Test
  public void downloadsAnUpdateAndOpensTheInstaller() throws Exception {
    downloadVersion2();
  }

  @Test
  public void reportsAFailedDownload() throws Exception {
    allowInstallsAndAddInstaller();
    String failed = listen("ChameleonUpdater", "updateDownloadFailed");

    // No versionCode or fileName are given; only the failed status matters here.
    finish(startDownload(new JSONObject().put("url", "http://127.0.0.1/app.apk")), DownloadManager.STATUS_FAILED);

    assertEquals("Загрузка обновления завершилась с ошибкой Android DownloadManager.",
      awaitAnswer(failed).getJSONObject("data").getString("reason"));
  }

  @Test
  public void rejectsAnEmptyUrlAndADownloadWhileInstallsAreNotAllowed() throws Exception {
    // Both calls run without install permission, yet the empty URL gets its own message, so the
    // URL check comes before the permission check.
    assertEquals("Не указан URL обновления.",
      rejected("ChameleonUpdater", "downloadAndInstall", new JSONObject().put("url", "")).getString("message"));
    assertEquals("INSTALL_PERMISSION_REQUIRED", rejected("ChameleonUpdater", "downloadAndInstall",
      new JSONObject().put("url", "http://127.0.0.1/app.apk")).getString("code"));
  }

  @Test
  public void reportsAndForgetsThePendingInstall() throws Exception {
    downloadVersion2();

    JSONObject state = resolved("ChameleonUpdater", "getInstallerState", new JSONObject());
    assertTrue(state.getBoolean("hasPendingInstall"));
    assertEquals("chameleon-2.apk", state.getString("fileName"));
    assertEquals(2, state.getLong("versionCode"));

    resolved("ChameleonUpdater", "clearInstallerState", new JSONObject());
    state = resolved("ChameleonUpdater", "getInstallerState", new JSONObject());
    assertFalse(state.getBoolean("hasPendingInstall"));
    // After clearing, the state falls back to an empty name and a versionCode of -1.
    assertEquals("", state.getString("fileName"));
    assertEquals(-1, state.getLong("versionCode"));
  }

  @Test
  public void forgetsAPendingApkThatNoLongerExists() throws Exception {
    downloadVersion2();
    // With the APK deleted, the stored state no longer counts as a pending install.
    assertTrue(new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "chameleon-2.apk").delete());

    assertFalse(resolved("ChameleonUpdater", "getInstallerState", new JSONObject()).getBoolean("hasPendingInstall"));
  }

  @Test
  public void opensTheInstallerForThePendingApkOnlyWhenThereIsOne() throws Exception {
    // Before any download there is no pending APK to open.
    assertEquals("Скачанный APK для установки не найден.",
      rejected("ChameleonUpdater", "openDownloadedApk", new JSONObject()).getString("message"));

    downloadVersion2();
    // downloadVersion2 already took its own installer intent off the queue, so the next one comes
    // from openDownloadedApk.
    assertTrue(resolved("ChameleonUpdater", "openDownloadedApk", new JSONObject()).getBoolean("opened"));
    assertInstallerStarted();
  }

  @Test
  public void opensTheUnknownSourcesSettingsOfThisApp() throws Exception {
    resolved("ChameleonUpdater", "openInstallPermissionSettings", new JSONObject());

    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    // The settings screen is opened for this app's own package.
    assertEquals("package:ru.gallatec.chameleon", settings.getDataString());
  }
}
