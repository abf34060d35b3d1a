/*
 * Tests the download service end to end against a local HTTP server that is started before each
 * test and stopped after it. Each test builds an intent, runs it through DownloadExample.start,
 * and then checks the last toast, the MediaStore insert, the bytes caught in a registered output
 * stream, the headers the server recorded, and the notification with its tap intent. The server's
 * handler runs on its own thread and writes lastRequest, redirects and barBeforeBody, which the
 * test reads once the download has returned. stopServer also restores the JVM-wide redirect
 * setting that one test turns off.
 */
package com.baidu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import www.deepseek.com.R;

@RunWith(RobolectricTestRunner.class)
public class DownloadFileServiceTest {

    /**
     * The fixed seed gives the same 25000 bytes on every run, so assertArrayEquals can compare the
     * saved file byte for byte.
     */
    private static final byte[] BODY = new byte[25000];
    static {
        new Random(7).nextBytes(BODY);
    }
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private Headers lastRequest;
    private int redirects;
    private Bundle barBeforeBody;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and url() reads the real port back from the
        // server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /file serves BODY, /loop redirects to itself eight times before serving it, anything else is 404.
        server.createContext("/", exchange -> {
            lastRequest = exchange.getRequestHeaders();
            String path = exchange.getRequestURI().getPath();
            // The post-increment counts requests: the first eight /loop requests (redirects 0 to
            // 7) get a 302, and only a ninth request would fall through to the body branch below.
            if (path.equals("/loop") && redirects++ < 8) {
                exchange.getResponseHeaders().set("Location", url("/loop"));
                exchange.sendResponseHeaders(302, -1);
            } else if (path.equals("/chunked")) {
                // No length is sent; the bar is looked at before the body goes out.
                exchange.sendResponseHeaders(200, 0);
                // This runs on the server thread while the service waits for the body, so it sees
                // the notification as it stands before any bytes arrive.
                barBeforeBody = progressBar();
                exchange.getResponseBody().write(BODY);
            } else if (path.equals("/file") || path.equals("/loop")) {
                exchange.sendResponseHeaders(200, BODY.length);
                exchange.getResponseBody().write(BODY);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            // Closing the exchange ends the response, including the final chunk of a chunked body.
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // setFollowRedirects is static and JVM-wide, so the value set to false in one test would
        // otherwise carry into later tests.
        HttpURLConnection.setFollowRedirects(true);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the service on one download as the host does and returns the last toast. */
    private String download(String path, String name, String userAgent, String cookie) {
        DownloadExample.start(new Intent(context, DownloadFileService.class)
                .putExtra("EXTRA_URL", url(path))
                .putExtra("EXTRA_FILE_NAME", name)
                .putExtra("EXTRA_MIME_TYPE", "text/plain")
                .putExtra("EXTRA_UA", userAgent)
                .putExtra("EXTRA_COOKIE", cookie));
        return ShadowToast.getTextOfLatestToast();
    }

    /** The notification's extras once its bar runs without a length, or those seen after five seconds. */
    private Bundle progressBar() {
        Bundle extras = null;
        // Fifty polls 100 ms apart give five seconds; if the bar never turns indeterminate, the
        // last extras are returned and the caller's assertion fails.
        for (int i = 0; i < 50; i++) {
            extras = DownloadExample.notification(context).extras;
            if (extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE)) {
                break;
            }
            LockSupport.parkNanos(100_000_000L);
        }
        return extras;
    }

    private Intent openIntent() {
        return shadowOf(DownloadExample.notification(context).contentIntent).getSavedIntent();
    }

    @Test
    public void downloadsIntoMediaStoreDownloads() {
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The service's write to the first Downloads entry it inserts lands in this stream instead
        // of the media provider.
        shadowOf(context.getContentResolver()).registerOutputStream(DownloadExample.FIRST_ENTRY, saved);

        String toast = download("/file", "notes.txt", null, null);

        assertArrayEquals(BODY, saved.toByteArray());
        // On API 29 and above, the toast gives the relative path plus the name rather than an
        // absolute file path.
        assertEquals(context.getString(R.string.download_finish) + "Download/notes.txt", toast);
        // Only one insert is expected, so entry 0 is the Downloads row the service created.
        ContentValues values = shadowOf(context.getContentResolver()).getInsertStatements().get(0)
                .getContentValues();
        assertEquals("notes.txt", values.get(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("Download", values.get(MediaStore.Downloads.RELATIVE_PATH));
        assertEquals("text/plain", values.get(MediaStore.Downloads.MIME_TYPE));
        Intent open = openIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(DownloadExample.FIRST_ENTRY, open.getData());
        assertEquals("text/plain", open.getType());
    }

    @Test
    public void unknownLengthShowsARunningBarAndStillSavesTheWholeFile() {
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(context.getContentResolver()).registerOutputStream(DownloadExample.FIRST_ENTRY, saved);

        download("/chunked", "notes.txt", null, null);

        assertTrue(barBeforeBody.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        // With no length known there is no percentage, so no content text should have been set.
        assertFalse(barBeforeBody.containsKey(Notification.EXTRA_TEXT));
        assertArrayEquals(BODY, saved.toByteArray());
    }

    @Test
    public void sendsUserAgentAndCookieOnlyWhenGiven() {
        download("/file", "a.txt", "TestAgent/1", "sid=42");
        assertEquals("TestAgent/1", lastRequest.getFirst("User-Agent"));
        assertEquals("sid=42", lastRequest.getFirst("Cookie"));
        // The request URL itself is sent as the Referer.
        assertEquals(url("/file"), lastRequest.getFirst("Referer"));

        // Empty strings count as not given: the connection keeps its default Java agent and sends
        // no Cookie header.
        download("/file", "b.txt", "", "");
        assertTrue(lastRequest.getFirst("User-Agent").startsWith("Java"));
        assertFalse(lastRequest.containsKey("Cookie"));
    }

    @Test
    public void httpErrorAndTooManyRedirectsFailAndRemoveTheNotification() {
        String fail = context.getString(R.string.download_fail);
        // A 404 ends with the fail toast, and notification id 2 is cancelled, so the lookup
        // returns null.
        assertEquals(fail, download("/missing", "a.txt", null, null));
        assertNull(DownloadExample.notification(context));

        // The service follows 302s itself, as on Android across protocols, and gives up after five.
        HttpURLConnection.setFollowRedirects(false);
        // Eight 302s exceed the limit of five, so the download fails before the server ever serves
        // the body.
        assertEquals(fail, download("/loop", "b.txt", null, null));
        assertNull(DownloadExample.notification(context));
    }

    @Test
    public void belowApi29WritesIntoExternalDownloadFolder() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // Forcing SDK_INT to 28 takes the path that writes directly into external storage; the
        // finally block restores the value for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            File folder = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
            File file = new File(folder, "notes.txt");
            folder.mkdirs();
            // The file is pre-filled with 40000 bytes, more than BODY holds, so the equality check
            // below proves the file was truncated rather than overwritten in place.
            Files.write(file.toPath(), new byte[40000]);

            String toast = download("/file", "notes.txt", null, null);

            assertEquals(context.getString(R.string.download_finish) + file.getAbsolutePath(), toast);
            assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
            Uri uri = openIntent().getData();
            // The tap intent goes through the file provider's authority and not a plain file Uri.
            assertEquals("www.deepseek.com.file_provider", uri.getAuthority());

            // A name that climbs out of the Downloads folder is rejected, and no file appears one
            // level up.
            assertEquals(context.getString(R.string.download_fail), download("/file", "../out.txt", null, null));
            assertFalse(new File(folder.getParentFile(), "out.txt").exists());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
