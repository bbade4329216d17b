package com.ralrevo.dma;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads a file in the background and reports its status through local broadcasts.
 * <p>
 * Communication:
 * <p>
 * Inputs: {@code EXTRA_FROM_URI}, {@code EXTRA_TO_PATH}, {@code EXTRA_ACCEPT_HEADER}, {@code EXTRA_UNACCEPTABLE_MIME_TYPES},
 * {@code EXTRA_OVERWRITE}, {@code EXTRA_TIMESTAMP} (optional).
 * Output broadcasts: {@code BROADCAST_DOWNLOADING}, {@code BROADCAST_DOWNLOADED}, {@code BROADCAST_PROGRESS},
 * {@code BROADCAST_CANCELLED}, {@code BROADCAST_ERROR}.
 * <p>
 * The intent service accepts a cancel command with {@code ACTION_CANCEL}: {@code EXTRA_FROM_URI}
 * and <code>EXTRA_TIMESTAMP</code> (optional) are the same as the initial download request.
 */
public class FileDownloader extends IntentService
{
    /**
     * Broadcast message indicating that the download is starting
     */
    public static final String BROADCAST_DOWNLOADING = "com.ralrevo.dma.FileDownloader.broadcast.DOWNLOADING";

    /**
     * Broadcast message indicating that the download is successful.
     */
    public static final String BROADCAST_DOWNLOADED = "com.ralrevo.dma.FileDownloader.broadcast.DOWNLOADED";

    /**
     * Broadcast message indicating that the download is incomplete due to cancellation.
     */
    public static final String BROADCAST_CANCELLED = "com.ralrevo.dma.FileDownloader.broadcast.CANCELLED";

    /**
     * Broadcast message indicating that the download is in progress. Has extra values for bytes downloaded
     * <code>EXTRA_PROGRESS_BYTES</code>and <code>EXTRA_TOTAL_BYTES</code>.
     */
    public static final String BROADCAST_PROGRESS = "com.ralrevo.dma.FileDownloader.broadcast.PROGRESS";

    /**
     * Broadcast message indicating that an error occurred. Has extra value for error message <code>EXTRA_ERROR_MESSAGE</code>
     */
    public static final String BROADCAST_ERROR = "com.ralrevo.dma.FileDownloader.broadcast.ERROR";

    /**
     * Intent extra for the URI being downloaded.
     */
    public static final String EXTRA_FROM_URI = "com.ralrevo.dma.extra.FROM_URI";

    /**
     * Intent extra for the destination where the download will be saved.
     */
    public static final String EXTRA_TO_PATH = "com.ralrevo.dma.extra.TO_PATH";

    /**
     * Intent extra for the downloaded file bytes.
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.ralrevo.dma.extra.PROGRESS_BYTES";

    /**
     * Intent extra for a download file's total bytes.
     */
    public static final String EXTRA_TOTAL_BYTES = "com.ralrevo.dma.extra.TOTAL_BYTES";

    /**
     * Intent extra for a download error message.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.ralrevo.dma.extra.ERROR_MESSAGE";

    /**
     * Broadcast manager for broadcasting status messages.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Sent inside an intent that instructs the downloader to overwrite the specified file.
     */
    private static final String EXTRA_OVERWRITE = "com.ralrevo.dma.extra.OVERWRITE";

    private static final String EXTRA_TIMESTAMP = "com.ralrevo.dma.extra.TIMESTAMP";

    private static final String EXTRA_ACCEPT_HEADER = "com.ralrevo.dma.extra.ACCEPT_HEADER";

    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ralrevo.dma.extra.UNACCEPTABLE_MIME_TYPES";

    private static final String ACTION_CANCEL = "com.ralrevo.dma.FileDownloader.action.CANCEL";

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * Download the specified file and save it to the specified destination.
     * <p>
     * If the destination is a directory, the file name is guessed from the URI. An existing
     * destination is only downloaded again when the flag is set.
     *
     * @return the destination file, or null if a parameter is null or the download failed
     * @throws IllegalArgumentException if no file name can be determined for a directory destination
     */
    private File downloadFile(
        String uri,
        String destination,
        String acceptHeader,
        Collection<String> unacceptableMimeTypes,
        boolean overwrite,
        Intent originatingIntent)
    {
        if (uri == null || destination == null)
        {
            return null;
        }

        File destinationFile = new File(destination);
        if (destinationFile.isDirectory())
        {
            String name = URLUtil.guessFileName(uri, null, null);
            if (name != null)
            {
                destinationFile = new File(destinationFile, name);
            }
            else
            {
                // Only IOException is caught below, so this leaves the method without any
                // broadcast and before the Wi-Fi lock exists.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }

        // Don't download again if the file already exists.
        if (!overwrite && destinationFile.exists())
        {
            return destinationFile;
        }

        WifiManager.WifiLock wifiLock =
            ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(
                    WifiManager.WIFI_MODE_FULL, "Example-FileDownloader");
        try
        {
            if (wifiLock != null)
            {
                // Without reference counting, one release frees the lock however often it was
                // acquired.
                wifiLock.setReferenceCounted(false);
                try
                {
                    // A failed acquire is only logged, and the download continues without the
                    // lock.
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException e)
                {
                    e.printStackTrace();
                }
            }
            String toPath = destinationFile.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The caller's extras are copied first, so the URI and path put afterwards take
            // precedence over keys of the same name.
            if (originatingIntent != null)
            {
                intent.putExtras(originatingIntent.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, uri);
            intent.putExtra(EXTRA_TO_PATH, toPath);
            this.broadcastManager.sendBroadcast(intent);

            // Kept in a field so that onDestroy and a cancel can set its flag while the download
            // runs.
            this.progressReporter = new ProgressReporter(uri, new Intent(originatingIntent));
            DownloadManager
                .download(uri, destinationFile, acceptHeader, unacceptableMimeTypes, this.progressReporter);
            return destinationFile;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            broadcastError(uri, e.getMessage(), originatingIntent);
        }
        finally
        {
            // Runs on every exit, including exceptions other than IOException.
            if (wifiLock != null && wifiLock.isHeld())
            {
                wifiLock.release();
            }
        }

        return null;
    }

    private void broadcastCancelled(String uri, Intent originatingIntent)
    {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(BROADCAST_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originatingIntent != null && originatingIntent.getExtras() != null)
        {
            cancelledIntent.putExtras(originatingIntent.getExtras());
        }
        cancelledIntent.putExtra(EXTRA_FROM_URI, uri);
        this.broadcastManager.sendBroadcast(cancelledIntent);
    }

    private void broadcastError(String uri, String errorMessage, Intent originatingIntent)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originatingIntent != null && originatingIntent.getExtras() != null)
        {
            errorIntent.putExtras(originatingIntent.getExtras());
        }
        errorIntent.putExtra(EXTRA_FROM_URI, uri);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        this.broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Lets a running download stop at its next progress callback.
        this.cancelled = true;
        if (this.progressReporter != null)
        {
            this.progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A cancel was handled in onStartCommand and is no download request.
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            return;
        }
        // Kept in fields so that a cancel arriving through onStartCommand can be matched against
        // the current request.
        this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String destination = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes =
            intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (this.fromUri == null || destination == null)
        {
            broadcastError(
                this.fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File downloadedFile =
            downloadFile(
                this.fromUri,
                destination,
                acceptHeader,
                unacceptableMimeTypes,
                overwrite,
                intent);
        // Checked before the success path, so a cancelled download never reports DOWNLOADED, even
        // when a file was returned.
        if (this.cancelled)
        {
            broadcastCancelled(this.fromUri, intent);
            return;
        }
        if (downloadedFile != null)
        {
            String toPath = downloadedFile.getAbsolutePath();
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction(BROADCAST_DOWNLOADED);
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
            {
                downloadedIntent.putExtras(intent.getExtras());
            }
            downloadedIntent.putExtra(EXTRA_FROM_URI, this.fromUri);
            downloadedIntent.putExtra(EXTRA_TO_PATH, toPath);
            this.broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (action != null)
            {
                if (action.equals(ACTION_CANCEL))
                {
                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // A cancel request older than the current download is ignored.
                    boolean cancelAllowed = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                    // A null URI cancels whatever is running. An empty URI never matches, and any
                    // other URI must equal the current one.
                    if (fromUri == null
                        || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && cancelAllowed))
                    {
                        this.cancelled = true;
                        if (this.progressReporter != null)
                        {
                            this.progressReporter.cancelled = true;
                        }
                        broadcastCancelled(this.fromUri, intent);
                        // Stopping the service leads to onDestroy, which sets the same flags
                        // again.
                        stopSelf();
                    }
                }
            }
        }
        // The cancel intent still goes to super, which queues it like any other intent, so the
        // service stops once its queue is done; onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Written on the worker thread in onHandleIntent and read on the main thread in
     * onStartCommand, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    volatile ProgressReporter progressReporter;

    final class ProgressReporter implements DownloadManager.DownloadCallback
    {
        ProgressReporter(String fromUri, Intent originatingIntent)
        {
            this.fromUri = fromUri;
            this.intent = originatingIntent;
        }

        @Override
        public final int getBufferSize()
        {
            // Uses 5% of the total or 2 MiB, whichever is larger. A total of 100,000,000 gives
            // 5,000,000, while 10,000,000 gives 2,097,152. Before setTotalBytes the total is 0,
            // giving 2 MiB, and the int cast caps very large totals at Integer.MAX_VALUE.
            return Math.max((int) (0.05 * this.totalBytes), 2 * 1024 * 1024);
        }

        /**
         * Broadcasts the progress unless cancelled; returns true when the download should stop.
         */
        @Override
        public final boolean onProgress(long progressBytes)
        {
            if (!this.cancelled)
            {
                broadcastProgress(this.fromUri, progressBytes, this.totalBytes, this.intent);
            }
            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }

        private void broadcastProgress(
            String fromUri, long progressBytes, long totalBytes, Intent originatingIntent)
        {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PROGRESS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originatingIntent != null)
            {
                // Caller extras go in first, so the progress keys added below override any of the
                // same name.
                intent.putExtras(originatingIntent.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
            intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            FileDownloader.this.broadcastManager.sendBroadcast(intent);
        }

        private String fromUri;
        private Intent intent;
        private long totalBytes;
        volatile boolean cancelled;
    }
}
