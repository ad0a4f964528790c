/*
 * Opens a remote attachment on Android for a Capacitor JavaScript caller. openAttachment reads the
 * URL and the optional type, name and chooser title. On a worker thread, downloadAttachment
 * streams the HTTP body into a cache file and wraps that file in a FileProvider content URI.
 * openLocalAttachment then switches to the main thread, picks a view intent that some app can
 * handle, grants read access and starts a system chooser. The call is rejected at whichever step
 * fails, or resolved with opened set to true once the chooser has been started.
 */
package ru.gallatec.chameleon;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

@CapacitorPlugin(name = "ChameleonAttachment")
public class ChameleonAttachmentPlugin extends Plugin {
  /**
   * Timeouts for the download connection, in milliseconds: 15 seconds to connect and 30 seconds
   * for each read, not for the whole transfer.
   */
  private static final int CONNECT_TIMEOUT_MS = 15_000;
  private static final int READ_TIMEOUT_MS = 30_000;
  /**
   * Used when the caller gives no chooser title or only a blank one.
   */
  private static final String DEFAULT_CHOOSER_TITLE = "Открыть файл";

  @PluginMethod
  public void openAttachment(PluginCall call) {
    // normalize turns null or whitespace-only input into null, so a blank url is rejected here
    // just like a missing one.
    final String url = normalize(call.getString("url"));
    if (url == null) {
      call.reject("Не указан URL вложения.");
      return;
    }

    final String requestedMimeType = normalize(call.getString("mimeType"));
    final String requestedFileName = normalize(call.getString("fileName"));
    final String chooserTitle = normalize(call.getString("chooserTitle"));

    // Network I/O must stay off the main thread, so the download runs on a new thread. Any
    // download or file error, including a malformed URL, rejects the call from this thread.
    new Thread(() -> {
      try {
        LocalAttachment localAttachment = downloadAttachment(url, requestedMimeType, requestedFileName);
        openLocalAttachment(call, localAttachment, chooserTitle);
      } catch (Exception error) {
        call.reject("Android не смог подготовить вложение для открытия.", error);
      }
    }).start();
  }

  private void openLocalAttachment(PluginCall call, LocalAttachment attachment, String chooserTitle) {
    // Intent resolution and startActivity are posted to the main looper, and the call is settled
    // from there.
    new Handler(Looper.getMainLooper()).post(() -> {
      try {
        PackageManager packageManager = getContext().getPackageManager();
        Intent primaryIntent = buildViewIntent(attachment.uri, attachment.mimeType, attachment.fileName);
        // Same intent with a wildcard type, used only when no app claims the specific MIME type,
        // so a file with an unclaimed type can still open in a generic viewer.
        Intent fallbackIntent = buildViewIntent(attachment.uri, "*/*", attachment.fileName);

        // The typed intent is preferred. If neither intent resolves, targetIntent stays null and
        // the call is rejected below without starting anything.
        Intent targetIntent = primaryIntent.resolveActivity(packageManager) != null
          ? primaryIntent
          : (fallbackIntent.resolveActivity(packageManager) != null ? fallbackIntent : null);

        if (targetIntent == null) {
          call.reject("Android не нашел приложение для открытия вложения.");
          return;
        }

        // The chooser launches another app's activity, so read access to the content URI is also
        // granted explicitly to each package that can handle the target intent, besides the flag
        // carried on the intent.
        grantUriPermissions(targetIntent, attachment.uri);

        Intent chooserIntent = Intent.createChooser(
          targetIntent,
          chooserTitle != null ? chooserTitle : DEFAULT_CHOOSER_TITLE
        );
        // NEW_TASK lets startActivity run from the plugin context even when that context is not an
        // activity. The ClipData copy of the URI lets the read-grant flag apply to the chooser
        // intent itself.
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        chooserIntent.setClipData(ClipData.newRawUri(attachment.fileName, attachment.uri));

        getContext().startActivity(chooserIntent);

        // opened only means the chooser was started; whether the user then picks an app is not
        // reported.
        JSObject result = new JSObject();
        result.put("opened", true);
        call.resolve(result);
      } catch (Exception error) {
        call.reject("Android не смог открыть системный выбор приложения.", error);
      }
    });
  }

  /**
   * Returns a content URI for a fresh local copy of the remote body, together with the MIME type
   * and display name chosen for it. The finally block disconnects the connection even when the
   * status check or the copy throws.
   */
  private LocalAttachment downloadAttachment(String url, String requestedMimeType, String requestedFileName) throws Exception {
    URL remoteUrl = new URL(url);
    HttpURLConnection connection = (HttpURLConnection) remoteUrl.openConnection();
    connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
    connection.setReadTimeout(READ_TIMEOUT_MS);
    connection.setInstanceFollowRedirects(true);
    connection.setRequestProperty("User-Agent", "Chameleon Messenger Android");
    connection.setRequestProperty("Accept", "*/*");

    try {
      int responseCode = connection.getResponseCode();
      // Redirects are followed first, so a 3xx only reaches here when it was not followed, e.g. one
      // to another protocol; its body is not the attachment, so 3xx, 4xx and 5xx are rejected.
      if (responseCode >= 300) {
        throw new IllegalStateException("HTTP " + responseCode + " при скачивании вложения.");
      }

      // Type precedence is the caller's value, then the response Content-Type, then a guess from
      // the name.
      String resolvedMimeType = chooseMimeType(
        requestedMimeType,
        normalizeMimeType(connection.getContentType()),
        requestedFileName,
        url
      );
      // The name is resolved after the type so that a missing extension can be derived from it.
      String resolvedFileName = resolveFileName(requestedFileName, url, resolvedMimeType);
      // All downloads share this cache subdirectory. If mkdirs fails and the directory still does
      // not exist, the download is aborted.
      File cacheDir = new File(getContext().getCacheDir(), "attachment-cache");
      if (!cacheDir.exists() && !cacheDir.mkdirs()) {
        throw new IllegalStateException("Не удалось создать каталог временных вложений.");
      }
      // The millisecond timestamp prefix puts repeated downloads of the same name in separate
      // files unless they start in the same millisecond. resolvedFileName is already sanitized, so
      // sanitizing again changes nothing.
      File targetFile = new File(cacheDir, System.currentTimeMillis() + "-" + sanitizeFileName(resolvedFileName));

      // Both streams are closed at the end of the block, so the file is complete before it is
      // exposed through FileProvider.
      try (InputStream input = connection.getInputStream();
           FileOutputStream output = new FileOutputStream(targetFile)) {
        byte[] buffer = new byte[8192];
        int bytesRead;

        while ((bytesRead = input.read(buffer)) != -1) {
          output.write(buffer, 0, bytesRead);
        }

        output.flush();
      }

      // The authority is the app's package name plus .fileprovider. getUriForFile throws if no
      // provider with that authority covers this cache path, and that rejects the call.
      Uri localUri = FileProvider.getUriForFile(
        getContext(),
        getContext().getPackageName() + ".fileprovider",
        targetFile
      );

      return new LocalAttachment(localUri, resolvedMimeType, resolvedFileName);
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Builds an ACTION_VIEW intent for the content URI with a read grant. The ClipData entry carries
   * the URI so the grant applies, labelled with the file name or with attachment. A null type
   * leaves the type unset, so resolution goes by the URI alone.
   */
  private Intent buildViewIntent(Uri uri, String mimeType, String fileName) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.setClipData(ClipData.newRawUri(fileName != null ? fileName : "attachment", uri));

    if (mimeType != null) {
      intent.setDataAndType(uri, mimeType);
    } else {
      intent.setData(uri);
    }

    if (fileName != null) {
      intent.putExtra(Intent.EXTRA_TITLE, fileName);
    }

    return intent;
  }

  /**
   * Grants read access on the URI to each package whose activity matches the intent under
   * MATCH_DEFAULT_ONLY.
   */
  private void grantUriPermissions(Intent intent, Uri uri) {
    PackageManager packageManager = getContext().getPackageManager();
    for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
      getContext().grantUriPermission(
        resolveInfo.activityInfo.packageName,
        uri,
        Intent.FLAG_GRANT_READ_URI_PERMISSION
      );
    }
  }

  private String chooseMimeType(String explicitMimeType, String headerMimeType, String fileName, String url) {
    String normalizedExplicit = normalizeMimeType(explicitMimeType);
    if (normalizedExplicit != null && !"application/octet-stream".equals(normalizedExplicit)) {
      return normalizedExplicit;
    }

    String normalizedHeader = normalizeMimeType(headerMimeType);
    if (normalizedHeader != null && !"application/octet-stream".equals(normalizedHeader)) {
      return normalizedHeader;
    }

    // The guess uses the caller's file name when one is given, otherwise the whole URL string.
    String guessedFromName = URLConnection.guessContentTypeFromName(fileName != null ? fileName : url);
    if (guessedFromName != null && !guessedFromName.trim().isEmpty()) {
      return guessedFromName;
    }

    return normalizedExplicit != null ? normalizedExplicit : normalizedHeader != null ? normalizedHeader : "*/*";
  }

  /**
   * Names are taken from the caller's name, then the last URL path segment, then attachment; each
   * is sanitized and given an extension if it lacks one. E.g. a URL path ending in /files/scan
   * with type image/png gives scan.png.
   */
  private String resolveFileName(String requestedFileName, String url, String mimeType) {
    String explicitName = normalize(requestedFileName);
    if (explicitName != null) {
      return ensureFileExtension(explicitName, mimeType);
    }

    String lastSegment = Uri.parse(url).getLastPathSegment();
    if (lastSegment != null && !lastSegment.trim().isEmpty()) {
      return ensureFileExtension(lastSegment, mimeType);
    }

    return ensureFileExtension("attachment", mimeType);
  }

  private String ensureFileExtension(String fileName, String mimeType) {
    String sanitized = sanitizeFileName(fileName);
    // Any dot counts as an extension, so a name like v1.2 report keeps its form and gets nothing
    // appended.
    if (sanitized.contains(".")) {
      return sanitized;
    }

    if (mimeType == null) {
      return sanitized;
    }

    return switch (mimeType.toLowerCase(Locale.ROOT)) {
      case "application/pdf" -> sanitized + ".pdf";
      case "image/png" -> sanitized + ".png";
      case "image/jpeg" -> sanitized + ".jpg";
      case "text/plain" -> sanitized + ".txt";
      default -> sanitized;
    };
  }

  private String sanitizeFileName(String value) {
    // Replaces each backslash, slash, colon, asterisk, question mark, double quote, angle bracket
    // and pipe with an underscore, e.g. a/b:c becomes a_b_c, so the result contains no path
    // separator.
    return value.replaceAll("[\\\\/:*?\"<>|]", "_");
  }

  private String normalizeMimeType(String value) {
    String normalized = normalize(value);
    if (normalized == null) {
      return null;
    }

    // Drops the parameters from the first semicolon on, e.g. text/plain; charset=utf-8 becomes
    // text/plain; letter case is kept.
    int separatorIndex = normalized.indexOf(';');
    if (separatorIndex >= 0) {
      return normalized.substring(0, separatorIndex).trim();
    }

    return normalized;
  }

  /**
   * Returns the trimmed value, or null for null, empty or whitespace-only input.
   */
  private String normalize(String value) {
    if (value == null || value.trim().isEmpty()) {
      return null;
    }

    return value.trim();
  }

  /**
   * Immutable result of a download, handed from the worker thread to the main-thread opener.
   */
  private static class LocalAttachment {
    private final Uri uri;
    private final String mimeType;
    private final String fileName;

    private LocalAttachment(Uri uri, String mimeType, String fileName) {
      this.uri = uri;
      this.mimeType = mimeType;
      this.fileName = fileName;
    }
  }
}
