/*
 * Lets the web layer read the app's version, download an update APK with Android's DownloadManager
 * and hand it to the system package installer. downloadAndInstall queues the download and records
 * its id, file name and version code in fields. A broadcast receiver matches completion broadcasts
 * against that id, and handleCompletedDownload checks the result, saves the APK path to shared
 * preferences, opens the installer and emits an updateDownloadCompleted or updateDownloadFailed
 * event. The saved path lets getInstallerState and openDownloadedApk reopen the installer later,
 * after the in-memory fields have been reset. On Android 8 and later, install permission must be
 * granted before a download is started.
 */
package ru.gallatec.chameleon;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

@CapacitorPlugin(name = "ChameleonUpdater")
public class ChameleonUpdaterPlugin extends Plugin {

    /**
     * Set on the download request and on the ACTION_VIEW fallback intent, so the system treats the
     * file as an installable package.
     */
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
    private static final String UPDATE_TITLE = "Chameleon update";
    /**
     * Preference file and keys for the last downloaded APK. They are written only after a
     * successful download, and removed when a new download starts or the stored file no longer
     * exists.
     */
    private static final String PREFS_NAME = "chameleon_updater";
    private static final String PREF_PENDING_APK_PATH = "pending_apk_path";
    private static final String PREF_PENDING_APK_NAME = "pending_apk_name";
    private static final String PREF_PENDING_APK_VERSION_CODE = "pending_apk_version_code";
    /**
     * Matched in buildDownloadFailureMessage when the reason column holds -1.
     */
    private static final int STATUS_REASON_UNKNOWN = -1;

    /**
     * Created on the first download and kept until handleOnDestroy, so at most one receiver is
     * registered at a time.
     */
    private BroadcastReceiver downloadReceiver;
    /**
     * Id of the single tracked download, or -1 when none is tracked. A second downloadAndInstall
     * call overwrites it, so the completion broadcast for the earlier download is ignored.
     */
    private long activeDownloadId = -1L;
    private String activeFileName = "";
    /**
     * Version code passed by the caller, or -1 if it was omitted. It is copied into preferences
     * and into the completion event.
     */
    private long activeVersionCode = -1L;

    @PluginMethod
    public void getAppInfo(PluginCall call) {
        try {
            Context context = getContext();
            PackageInfo packageInfo = context
                .getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);

            // getLongVersionCode exists from API 28 (P). Older devices only offer the int field.
            long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? packageInfo.getLongVersionCode()
                : packageInfo.versionCode;

            JSObject result = new JSObject();
            result.put("versionName", packageInfo.versionName != null ? packageInfo.versionName : "");
            result.put("versionCode", versionCode);
            result.put("packageId", context.getPackageName());
            // Lets the UI ask for install permission before it calls downloadAndInstall, which
            // rejects without it.
            result.put("canRequestPackageInstalls", canRequestPackageInstalls());
            call.resolve(result);
        } catch (PackageManager.NameNotFoundException e) {
            call.reject("Не удалось получить информацию о приложении.", e);
        }
    }

    @PluginMethod
    public void getInstallerState(PluginCall call) {
        SharedPreferences preferences = getPreferences();
        String storedPath = preferences.getString(PREF_PENDING_APK_PATH, "");
        String storedFileName = preferences.getString(PREF_PENDING_APK_NAME, "");
        long storedVersionCode = preferences.getLong(PREF_PENDING_APK_VERSION_CODE, -1L);
        // A missing or blank path counts as no pending file.
        File pendingFile = storedPath == null || storedPath.trim().isEmpty() ? null : new File(storedPath);
        boolean hasPendingInstall = pendingFile != null && pendingFile.exists();

        // A stored path whose file is gone is wiped, so later calls see one consistent empty
        // state.
        if (!hasPendingInstall) {
            clearPendingInstallState();
        }

        JSObject result = new JSObject();
        result.put("hasPendingInstall", hasPendingInstall);
        // With nothing pending, the result always has fileName "" and versionCode -1, whatever is
        // still stored.
        result.put("fileName", hasPendingInstall && storedFileName != null ? storedFileName : "");
        result.put("versionCode", hasPendingInstall ? storedVersionCode : -1L);
        call.resolve(result);
    }

    @PluginMethod
    public void clearInstallerState(PluginCall call) {
        clearPendingInstallState();
        call.resolve();
    }

    @PluginMethod
    public void openInstallPermissionSettings(PluginCall call) {
        Context context = getContext();
        // Below API 26 (O), unknown-source installs are not a per-app setting, so this resolves
        // without opening anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            call.resolve();
            return;
        }

        Intent intent = new Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + context.getPackageName())
        );
        // NEW_TASK lets startActivity work even when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        call.resolve();
    }

    @PluginMethod
    public void openDownloadedApk(PluginCall call) {
        File pendingFile = getPendingInstallFile();
        if (pendingFile == null || !pendingFile.exists()) {
            clearPendingInstallState();
            call.reject("Скачанный APK для установки не найден.");
            return;
        }

        // Returns false when neither install intent resolves or an exception occurs. The saved
        // state is kept, so the call can be retried.
        if (!openApkInstaller(pendingFile)) {
            call.reject("Android не смог открыть системный установщик APK.");
            return;
        }

        JSObject result = new JSObject();
        result.put("opened", true);
        call.resolve(result);
    }

    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.trim().isEmpty()) {
            call.reject("Не указан URL обновления.");
            return;
        }

        // Checked before anything is queued, so no download is wasted when the install would be
        // blocked. The reject carries the code INSTALL_PERMISSION_REQUIRED for the web layer to
        // branch on.
        if (!canRequestPackageInstalls()) {
            call.reject(
                "Для установки обновлений нужно разрешить установку приложений из этого источника.",
                "INSTALL_PERMISSION_REQUIRED"
            );
            return;
        }

        // For example, "Chameleon v2" becomes "Chameleon_v2.apk".
        String fileName = sanitizeFileName(call.getString("fileName", "chameleon-update.apk"));
        // optLong on the raw data gives -1 when the key is missing.
        long versionCode = call.getData().optLong("versionCode", -1L);
        DownloadManager downloadManager = (DownloadManager) getContext()
            .getSystemService(Context.DOWNLOAD_SERVICE);

        if (downloadManager == null) {
            call.reject("Сервис загрузок Android недоступен.");
            return;
        }

        // The receiver is registered before enqueue, so the completion broadcast cannot arrive
        // unheard. Old pending state is cleared so a previous APK is not offered while the new one
        // downloads.
        registerDownloadReceiver();
        clearPendingInstallState();

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setAllowedOverMetered(true);
        request.setAllowedOverRoaming(true);
        request.setMimeType(APK_MIME_TYPE);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setTitle(UPDATE_TITLE);
        request.setDescription("Скачиваем " + fileName);
        // Saved under Downloads in the app-specific external files directory, which needs no
        // storage permission.
        request.setDestinationInExternalFilesDir(
            getActivity(),
            Environment.DIRECTORY_DOWNLOADS,
            fileName
        );

        // These fields are what the receiver later compares against and reports. They stay set
        // until resetActiveDownload runs.
        activeDownloadId = downloadManager.enqueue(request);
        activeFileName = fileName;
        activeVersionCode = versionCode;

        JSObject result = new JSObject();
        result.put("started", true);
        // Sent as a string, which keeps every digit of the 64-bit id when read as a JavaScript
        // number.
        result.put("downloadId", Long.toString(activeDownloadId));
        result.put("fileName", fileName);
        call.resolve(result);
    }

    @Override
    protected void handleOnDestroy() {
        // Removes the receiver so it does not outlive the plugin.
        unregisterDownloadReceiver();
        super.handleOnDestroy();
    }

    /**
     * Before API 26 there is no per-app grant, so installs count as allowed.
     */
    private boolean canRequestPackageInstalls() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }

        return getContext()
            .getPackageManager()
            .canRequestPackageInstalls();
    }

    private void registerDownloadReceiver() {
        if (downloadReceiver != null) {
            return;
        }

        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long completedDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                // The download provider broadcasts completion for every download of this app, so
                // any id other than the tracked one is skipped.
                if (completedDownloadId != activeDownloadId) {
                    return;
                }

                handleCompletedDownload(completedDownloadId);
            }
        };

        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Exported because DOWNLOAD_COMPLETE is sent by the system download provider, a different
        // process.
        ContextCompat.registerReceiver(
            getContext(),
            downloadReceiver,
            filter,
            ContextCompat.RECEIVER_EXPORTED
        );
    }

    private void unregisterDownloadReceiver() {
        if (downloadReceiver == null) {
            return;
        }

        try {
            getContext().unregisterReceiver(downloadReceiver);
        } catch (IllegalArgumentException ignored) {
            // Receiver already removed.
        }

        // Nulled so the next downloadAndInstall registers a fresh receiver.
        downloadReceiver = null;
    }

    private void handleCompletedDownload(long downloadId) {
        DownloadManager downloadManager = (DownloadManager) getContext()
            .getSystemService(Context.DOWNLOAD_SERVICE);

        if (downloadManager == null) {
            emitDownloadFailed("Сервис загрузок Android недоступен.");
            return;
        }

        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);

        // try-with-resources closes the cursor on every path, including the early returns.
        try (Cursor cursor = downloadManager.query(query)) {
            if (cursor == null || !cursor.moveToFirst()) {
                emitDownloadFailed("Не удалось прочитать статус загрузки обновления.");
                return;
            }

            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));

            // The completion broadcast also fires for failed downloads. The reason column then
            // holds an error code, which is turned into text, and tracking is reset.
            if (status != DownloadManager.STATUS_SUCCESSFUL) {
                int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                emitDownloadFailed(buildDownloadFailureMessage(reason));
                resetActiveDownload();
                return;
            }

            String localUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
            if (localUri == null || localUri.trim().isEmpty()) {
                emitDownloadFailed("Android не вернул путь к скачанному APK.");
                return;
            }

            // COLUMN_LOCAL_URI is a file: URI; getPath keeps only its filesystem path.
            File apkFile = new File(Uri.parse(localUri).getPath());
            if (!apkFile.exists()) {
                emitDownloadFailed("Скачанный APK не найден на устройстве.");
                resetActiveDownload();
                return;
            }

            // Saved before the installer is opened, so openDownloadedApk can retry even if opening
            // fails here.
            savePendingInstallState(apkFile, activeFileName, activeVersionCode);
            boolean opened = openApkInstaller(apkFile);

            JSObject result = new JSObject();
            result.put("fileName", activeFileName);
            result.put("installerOpened", opened);
            result.put("versionCode", activeVersionCode);
            notifyListeners("updateDownloadCompleted", result);
            // Reset only after the event is built, since the event reads the active fields.
            resetActiveDownload();
        } catch (Exception e) {
            emitDownloadFailed("Не удалось открыть системную установку обновления.");
            resetActiveDownload();
        }
    }

    private void emitDownloadFailed(String reason) {
        JSObject result = new JSObject();
        result.put("reason", reason);
        notifyListeners("updateDownloadFailed", result);
    }

    private void resetActiveDownload() {
        activeDownloadId = -1L;
        activeFileName = "";
        activeVersionCode = -1L;
    }

    /**
     * Returns true only when an installer activity was resolved and its start was posted, not when
     * the install finishes.
     */
    private boolean openApkInstaller(File apkFile) {
        try {
            // The authority must match a FileProvider declared by the app, and the file must lie
            // in its configured paths. Otherwise getUriForFile throws, and this method returns
            // false.
            Uri apkUri = FileProvider.getUriForFile(
                getContext(),
                getContext().getPackageName() + ".fileprovider",
                apkFile
            );

            Intent installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            installIntent.setData(apkUri);
            installIntent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The read grant lets the installer open the content URI, which it could not reach
            // otherwise.
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // When no activity handles ACTION_INSTALL_PACKAGE, a generic ACTION_VIEW with the APK
            // MIME type is tried instead.
            if (installIntent.resolveActivity(getContext().getPackageManager()) == null) {
                Intent fallbackIntent = new Intent(Intent.ACTION_VIEW);
                fallbackIntent.setDataAndType(apkUri, APK_MIME_TYPE);
                fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                fallbackIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                if (fallbackIntent.resolveActivity(getContext().getPackageManager()) == null) {
                    return false;
                }

                // Started on the main looper. True means an activity resolved, even though
                // startActivity runs later and its outcome is not checked.
                new Handler(Looper.getMainLooper()).post(() -> getContext().startActivity(fallbackIntent));
                return true;
            }

            new Handler(Looper.getMainLooper()).post(() -> getContext().startActivity(installIntent));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private SharedPreferences getPreferences() {
        return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void savePendingInstallState(File apkFile, String fileName, long versionCode) {
        // apply() writes to disk asynchronously, but the new values are visible to
        // getPreferences() reads at once.
        getPreferences()
            .edit()
            .putString(PREF_PENDING_APK_PATH, apkFile.getAbsolutePath())
            .putString(PREF_PENDING_APK_NAME, fileName)
            .putLong(PREF_PENDING_APK_VERSION_CODE, versionCode)
            .apply();
    }

    private void clearPendingInstallState() {
        getPreferences()
            .edit()
            .remove(PREF_PENDING_APK_PATH)
            .remove(PREF_PENDING_APK_NAME)
            .remove(PREF_PENDING_APK_VERSION_CODE)
            .apply();
    }

    /**
     * Returns null for a blank path. Callers still have to check that the file exists.
     */
    private File getPendingInstallFile() {
        String path = getPreferences().getString(PREF_PENDING_APK_PATH, "");
        if (path == null || path.trim().isEmpty()) {
            return null;
        }

        return new File(path);
    }

    private String buildDownloadFailureMessage(int reason) {
        // Maps DownloadManager error codes to user-facing Russian text. Any other value, such as
        // an HTTP status code in the reason column, gets the default message.
        switch (reason) {
            case DownloadManager.ERROR_CANNOT_RESUME:
                return "Android не смог продолжить скачивание обновления.";
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                return "Android не нашел доступное хранилище для APK.";
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                return "Файл обновления уже существует на устройстве.";
            case DownloadManager.ERROR_FILE_ERROR:
                return "Android не смог записать APK в хранилище.";
            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                return "Android получил некорректный ответ сервера при скачивании APK.";
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                return "На устройстве недостаточно места для скачивания обновления.";
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                return "Ссылка на APK содержит слишком много перенаправлений для Android DownloadManager.";
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                return "Android DownloadManager получил неожиданный HTTP-код от сервера APK.";
            case STATUS_REASON_UNKNOWN:
                return "Android завершил скачивание обновления с неизвестной ошибкой.";
            default:
                return "Загрузка обновления завершилась с ошибкой Android DownloadManager.";
        }
    }

    private String sanitizeFileName(String fileName) {
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, so "a/b c" becomes "a_b_c" and no path separator survives.
        String safeName = fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        // The check ignores case, so "x.APK" is kept as is while "x" becomes "x.apk".
        if (!safeName.toLowerCase().endsWith(".apk")) {
            safeName = safeName + ".apk";
        }

        return safeName;
    }
}
