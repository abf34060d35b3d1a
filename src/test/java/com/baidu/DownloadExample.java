package com.baidu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: does the host's part for one download given as -Durl, -Dname, -Dmime and optionally
 * -Dua and -Dcookie, and prints what the device would show.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

    /** The MediaStore Downloads entry that the first insert of a run gets. */
    static final Uri FIRST_ENTRY = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1);

    /** Hands the intent to the service as the host does and runs it to the end, toasts included. */
    static void start(Intent intent) {
        DownloadFileService service = Robolectric.buildService(DownloadFileService.class, intent)
                .create().startCommand(0, 1).get();
        // The download runs on the service's own looper, read by field name. It is idled first so
        // that the main looper, idled next, already holds the toasts it posted.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Notification notification(Context context) {
        // The service posts under id 2. The result is null when none is showing, as after a failed
        // download.
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(2);
    }

    @Test
    public void download() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String name = System.getProperty("name");
        // Stands in for the media provider's storage of the Downloads entry.
        ByteArrayOutputStream entry = new ByteArrayOutputStream();
        // Only the first insert of this run gets id 1, so the service's entry must be the first
        // insert for its bytes to land here.
        shadowOf(context.getContentResolver()).registerOutputStream(FIRST_ENTRY, entry);

        start(new Intent(context, DownloadFileService.class)
                .putExtra("EXTRA_URL", System.getProperty("url"))
                .putExtra("EXTRA_FILE_NAME", name)
                .putExtra("EXTRA_MIME_TYPE", System.getProperty("mime"))
                .putExtra("EXTRA_UA", System.getProperty("ua"))
                .putExtra("EXTRA_COOKIE", System.getProperty("cookie")));

        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        Notification notification = notification(context);
        if (notification == null) {
            System.out.println("notification: none");
            return;
        }
        File saved = new File("target/downloads", name);
        saved.getParentFile().mkdirs();
        // The entry's bytes are written out only once a notification shows that the download
        // finished.
        Files.write(saved.toPath(), entry.toByteArray());
        System.out.println("saved entry: " + saved.getAbsolutePath());
        System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        System.out.println("tap opens: " + open.getAction() + " " + open.getData() + " " + open.getType());
    }
}
