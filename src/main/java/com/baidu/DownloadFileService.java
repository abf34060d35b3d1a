/*
 * Downloads one file per incoming intent on the IntentService worker thread and reports it in a
 * single status-bar notification. onHandleIntent reads the URL, MIME type, file name, user agent
 * and cookie from the intent extras, opens an HTTP connection and follows up to five 302
 * redirects. It then streams the body in 10 KB chunks, into a MediaStore Downloads entry on
 * Android 10 and later or into a file in the public Downloads folder on older versions. Progress
 * is shown through showDownloadNotification, and the finished notification opens the saved content
 * using the stored MIME type. Toasts are posted to the main looper, and each failure path cancels
 * the notification.
 */
package com.baidu;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import www.deepseek.com.R;

public class DownloadFileService extends IntentService {

    /**
     * cancelNotification removes whatever showDownloadNotification last posted because both use
     * this id.
     */
    private static final int NOTIFICATION_ID = 2;
    private NotificationManager notificationManager;
    /**
     * Assigned from the intent in onHandleIntent and read by showDownloadNotification when it
     * builds the open intent, so it must be set before the finished notification is shown.
     */
    private String mimeType;

    public DownloadFileService() {
        // The name labels the worker thread that IntentService runs onHandleIntent on.
        super("DownloadService");
    }

    /**
     * 取消通知栏
     */
    private void cancelNotification() {
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * 创建下载通知渠道
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must equal the one given to NotificationCompat.Builder below, or
            // notifications are not shown on Android 8 and later; creating a channel whose id
            // already exists keeps the existing one.
            NotificationChannel notificationChannel = new NotificationChannel("download_service_notification",
                    "device_notification", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * 显示下载进度通知栏
     *
     * @param progress       进度
     * @param isFinish       是否完成
     * @param downloadFileUri 保存文件的Uri
     */
    private void showDownloadNotification(int progress, boolean isFinish, Uri downloadFileUri) {
        /* App Name */
        String applicationName = getResources().getString(R.string.download_title);
        // The download_title string is only a fallback; the app's label replaces it unless the
        // lookup throws.
        try {
            applicationName = String.valueOf(getPackageManager().getApplicationLabel(getApplicationInfo()));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        NotificationCompat.Builder downloadNotificationBuilder = new NotificationCompat.Builder(this,
                "download_service_notification")
                .setContentTitle(applicationName)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        /* 更新进度通知栏 */
        if (!isFinish) {
            // A negative progress stands for an unknown length: the bar runs without a percentage.
            if (progress >= 0) {
                downloadNotificationBuilder.setContentText(getString(R.string.download_progress, progress));
            }
            // The maximum is fixed at 100, so callers pass a percentage.
            downloadNotificationBuilder.setProgress(100, progress, progress < 0);
        } else {
            downloadNotificationBuilder.setContentText(getString(R.string.download_success));
        }
        /* 完成后通知栏自动取消 */
        downloadNotificationBuilder.setAutoCancel(isFinish);
        /* 下载中通知栏常驻 */
        downloadNotificationBuilder.setOngoing(!isFinish);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            downloadNotificationBuilder.setShowWhen(false);
        }

        /* 点击通知栏跳转到下载的文件 */
        if (isFinish && downloadFileUri != null) {
            Intent openIntent = new Intent(Intent.ACTION_VIEW);
            // From Android 7 the file is shared as a FileProvider content Uri, which needs these
            // grant flags so the viewing app can open it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                openIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            openIntent.setDataAndType(downloadFileUri, mimeType);
            openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT updates one PendingIntent in place with the
            // latest file rather than creating another.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            downloadNotificationBuilder.setContentIntent(pendingIntent);
        }

        /* 显示下载进度通知栏 */
        // The same id is reused, so every call replaces one notification rather than stacking new
        // ones.
        notificationManager.notify(NOTIFICATION_ID, downloadNotificationBuilder.build());
    }

    /**
     * 判断文件是否位于指定文件夹内
     *
     * @param directory 文件夹
     * @param file      文件
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        // Canonical paths resolve ".." segments and symlinks, so a name like "../x" ends up
        // outside the directory. The separator is appended so a sibling such as Downloads2/x does
        // not pass as inside Downloads, and the directory itself does not count as inside it.
        String basePath = directory.getCanonicalPath();
        String targetPath = file.getCanonicalPath();
        return targetPath.startsWith(basePath + File.separator);
    }

    /**
     * 提示下载信息
     *
     * @param message 信息
     */
    private void showToast(final String message) {
        // onHandleIntent runs on a worker thread without a looper, so the toast is posted to the
        // main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DownloadFileService.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Fetched first because channel setup and every notification call below use this field.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel();
        /* 显示初始下载进度通知栏 */
        showDownloadNotification(0, false, null);
        // The user agent and cookie headers are skipped when their extras are empty.
        mimeType = intent.getStringExtra("EXTRA_MIME_TYPE");
        String url = intent.getStringExtra("EXTRA_URL");
        HttpURLConnection conn = null;
        /* 重定向次数 */
        int redirectCount = 0;
        long downloadFileSize = 0L;
        InputStream is = null;
        OutputStream fos = null;
        /* 保存下载文件的Uri */
        Uri downloadFileUri = null;
        String downloadFilePath = "";

        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            String userAgent = intent.getStringExtra("EXTRA_UA");

            if (!TextUtils.isEmpty(userAgent)) {
                conn.setRequestProperty("User-Agent", userAgent);
            }

            // Referer is the requested URL itself. These headers are set on this first connection;
            // connections opened while following redirects carry none of them.
            conn.setRequestProperty("Referer", url);  // 设置头部 "Referer"
            String cookies = intent.getStringExtra("EXTRA_COOKIE");
            if (!TextUtils.isEmpty(cookies)) {
                conn.setRequestProperty("Cookie", cookies); // 设置头部 "Cookie"
            }
            conn.connect();

            /* 跟随重定向 */
            while (true) {
                // Only a 302 response counts as a redirect; any other code ends the loop, and for
                // error codes getInputStream below throws, which lands in the catch.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                    String location = conn.getHeaderField("Location");
                    conn.disconnect();
                    conn = (HttpURLConnection) new URL(location).openConnection();
                    conn.connect();
                    redirectCount += 1;

                    // The check runs after the new connection is made, so five redirects are
                    // followed and the sixth aborts.
                    if (redirectCount > 5) {
                        showToast(getString(R.string.download_fail));
                        cancelNotification();
                        return;
                    }
                } else {
                    break;
                }
            }

            // getContentLength returns -1 when the server sends no length, which the progress code
            // treats as unknown.
            long downloadTotalSize = conn.getContentLength();
            is = conn.getInputStream();
            String downloadFileName = intent.getStringExtra("EXTRA_FILE_NAME");

            // On Android 10 and later the file goes through MediaStore into the Downloads
            // collection; if insert returns null, fos stays null and the failure branch below
            // runs.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, downloadFileName);
                values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                values.put(MediaStore.Downloads.MIME_TYPE, mimeType);

                downloadFileUri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);

                if(downloadFileUri != null) {
                    fos = getContentResolver().openOutputStream(downloadFileUri);
                }

                // This is only a relative path used in the toast text.
                downloadFilePath = Environment.DIRECTORY_DOWNLOADS + File.separator + downloadFileName;
            } else {
                File fileDirectory = new File(Environment.getExternalStorageDirectory().getPath()
                        + File.separator + Environment.DIRECTORY_DOWNLOADS);
                /* 目标文件夹不存在创建文件夹 */
                if (!fileDirectory.exists()) {
                    fileDirectory.mkdirs();
                }
                File downloadFile = new File(fileDirectory, downloadFileName);
                // Rejects file names that would leave the Downloads folder; the IOException is
                // handled by the catch below.
                if (!isInsideDirectory(fileDirectory, downloadFile)) {
                    throw new IOException("Invalid file name: " + downloadFileName);
                }
                /* 文件存在删除文件 */
                if (downloadFile.exists()) {
                    // An existing file with the same name is overwritten rather than kept under
                    // another name.
                    downloadFile.delete();
                }
                fos = new FileOutputStream(downloadFile);
                //获取文件Uri
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    downloadFileUri = Uri.fromFile(downloadFile);
                } else {
                //通过FileProvider获取文件Uri
                    downloadFileUri = FileProvider.getUriForFile(this,
                            getApplicationContext().getPackageName() + ".file_provider", downloadFile);
                }

                downloadFilePath = downloadFile.getAbsolutePath();
            }

            // fos can only be null on the MediaStore path, when insert or openOutputStream gave
            // nothing.
            if (fos != null) {
                int downloadProgress = 0;
                // With no length (-1, as for a chunked response) no percentage can be worked out.
                if (downloadTotalSize < 0) {
                    showDownloadNotification(-1, false, null);
                }
                /* 开始下载 */
                byte[] buffer = new byte[10240];
                int readCount;
                while ((readCount = is.read(buffer)) != -1) {
                    downloadFileSize += readCount;
                    fos.write(buffer, 0, readCount);

                    /* 计算当前下载进度，并更新到通知栏 */
                    int progress = (int) ((downloadFileSize * 100) / downloadTotalSize);
                    // Updates only after a gain of at least 5 points, which limits notify calls,
                    // and stops at 90; the step to 100 comes from the finished notification.
                    if (progress - downloadProgress >= 5 && progress <= 90) {
                        downloadProgress = progress;
                        showDownloadNotification(progress, false, null);
                    }
                }

                showToast(getString(R.string.download_finish) + downloadFilePath);
                // Passing the saved Uri makes the finished notification open the file when tapped.
                showDownloadNotification(100, true, downloadFileUri);
            } else {
                showToast(getString(R.string.download_fail));
                cancelNotification();
            }
        } catch (Exception e) {
            // Covers bad URLs, network errors, HTTP error responses and rejected file names alike.
            e.printStackTrace();
            showToast(getString(R.string.download_fail));
            cancelNotification();
        } finally {
            // Streams and the last connection are closed on every path, including the early
            // return after too many redirects.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (conn != null) {
                conn.disconnect();
            }
        }
    }

}
