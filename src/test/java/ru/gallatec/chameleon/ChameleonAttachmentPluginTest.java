/*
 * Tests the attachment plugin end to end against a local HTTP server that starts before each test
 * and stops after it. The server returns fixed PDF bytes for paths under /files/, a 302 for /moved
 * and an empty 404 for anything else, and it picks the Content-Type from how the path ends. Each
 * test first registers a fake viewer app for the MIME types it needs. It then calls openAttachment
 * through the bridge and checks the chooser the activity starts, the view intent inside it and the
 * files left in the cache folder.
 */
package ru.gallatec.chameleon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ChameleonAttachmentPluginTest extends AppTestCase {
  private static final byte[] PDF = "%PDF-1.4 report".getBytes(StandardCharsets.UTF_8);

  private HttpServer server;
  private String baseUrl;

  @Before
  public void startServer() throws Exception {
    // Port 0 lets the system choose a free port, so baseUrl is only known after start; a backlog
    // of 0 uses the system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      // The query is not part of getPath, so "/files/notes?id=7" still matches here and, below,
      // ends with "notes".
      byte[] body = path.startsWith("/files/") ? PDF : new byte[0];
      // The type comes from the end of the path: ".../report" gives application/pdf, ".../notes"
      // gives text with a charset parameter, and any other path, such as ".../blob", gives
      // octet-stream.
      String type = path.endsWith("report") ? "application/pdf"
        : path.endsWith("notes") ? "text/plain; charset=utf-8" : "application/octet-stream";
      exchange.getResponseHeaders().add("Content-Type", type);
      // A redirect to another protocol, which the connection does not follow.
      exchange.getResponseHeaders().add("Location", "https://localhost/files/report");
      // A length of -1 sends no body, so /gone.pdf gets a bare 404 and /moved a bare 302.
      exchange.sendResponseHeaders(path.startsWith("/files/") ? 200 : path.equals("/moved") ? 302 : 404, body.length == 0 ? -1 : body.length);
      try (OutputStream output = exchange.getResponseBody()) {
        output.write(body);
      }
    });
    server.start();
    baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    // The launch comes after the server starts, so every test can call the plugin at once.
    launch();
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  /** A viewer app that takes ACTION_VIEW of these types, as a device would have. */
  private void installViewer(String... mimeTypes) throws Exception {
    ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.ViewActivity");
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String mimeType : mimeTypes) {
      filter.addDataType(mimeType);
    }
    // Both the activity and its filter must be registered; a test that skips this gets the
    // plugin's "no app" rejection, as the last test shows.
    shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
    shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
  }

  /** Opens the attachment and returns the view intent that the started chooser wraps. */
  private Intent open(JSONObject options) throws Exception {
    assertTrue(resolved("ChameleonAttachment", "openAttachment", options).getBoolean("opened"));
    // getNextStartedActivity removes the intent from the queue, so each open reads only its own
    // chooser.
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
  }

  private File[] cachedFiles() {
    // listFiles returns null when the folder was never created, which the rejection test relies
    // on.
    return new File(activity.getCacheDir(), "attachment-cache").listFiles();
  }

  @Test
  public void downloadsAPdfAndOpensItInAChooser() throws Exception {
    installViewer("application/pdf");

    Intent view = open(new JSONObject().put("url", baseUrl + "/files/report"));

    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("application/pdf", view.getType());
    // The data is a content URI from the app's FileProvider, not a file path.
    assertTrue(view.getDataString().startsWith("content://ru.gallatec.chameleon.fileprovider/"));
    assertEquals("report.pdf", view.getStringExtra(Intent.EXTRA_TITLE));
    File[] files = cachedFiles();
    assertEquals(1, files.length);
    // The cached name has a prefix in front of the shown name "report.pdf", so repeated downloads
    // of the same name get separate files.
    assertTrue(files[0].getName().endsWith("-report.pdf"));
    assertArrayEquals(PDF, Files.readAllBytes(files[0].toPath()));
  }

  @Test
  public void choosesTypeAndNameByTheirRules() throws Exception {
    installViewer("application/pdf", "text/plain");

    // Header parameters and the URL query are dropped; text gets ".txt".
    Intent notes = open(new JSONObject().put("url", baseUrl + "/files/notes?id=7"));
    assertEquals("text/plain", notes.getType());
    assertEquals("notes.txt", notes.getStringExtra(Intent.EXTRA_TITLE));

    // Octet-stream, given and served, gives way to a guess from the name; path characters become "_".
    Intent named = open(new JSONObject()
      .put("url", baseUrl + "/files/blob")
      .put("mimeType", "application/octet-stream")
      .put("fileName", "2024/march.pdf"));
    assertEquals("application/pdf", named.getType());
    assertEquals("2024_march.pdf", named.getStringExtra(Intent.EXTRA_TITLE));
    // Each open keeps its own cached file, so two opens leave two files.
    assertEquals(2, cachedFiles().length);
  }

  @Test
  public void rejectsAnEmptyUrlAnHttpErrorAnUnfollowedRedirectAndAFileNoAppCanOpen() throws Exception {
    // A URL of only spaces counts as empty and is rejected before any request is made.
    assertEquals("Не указан URL вложения.",
      rejected("ChameleonAttachment", "openAttachment", new JSONObject().put("url", "  ")).getString("message"));
    assertEquals("Android не смог подготовить вложение для открытия.",
      rejected("ChameleonAttachment", "openAttachment", new JSONObject().put("url", baseUrl + "/gone.pdf")).getString("message"));
    assertEquals("Android не смог подготовить вложение для открытия.",
      rejected("ChameleonAttachment", "openAttachment", new JSONObject().put("url", baseUrl + "/moved")).getString("message"));
    // None of the three failures left a cache folder behind.
    assertNull(cachedFiles());
    // The download succeeds, but no viewer was installed in this test, so nothing can take the
    // intent.
    assertEquals("Android не нашел приложение для открытия вложения.",
      rejected("ChameleonAttachment", "openAttachment", new JSONObject().put("url", baseUrl + "/files/report")).getString("message"));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }
}
