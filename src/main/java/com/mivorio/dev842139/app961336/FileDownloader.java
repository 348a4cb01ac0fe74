/*
 * Background service that downloads one URI per queued intent to a local file and reports each
 * stage through local broadcasts. onHandleIntent reads the extras, and downloadFile resolves the
 * target file and holds a Wi-Fi lock. It then hands the transfer to DownloadHelper with a
 * ProgressReporter, which broadcasts progress and hands back the cancel flag. Cancel intents are
 * handled in onStartCommand on the main thread, which sets the volatile cancelled flags that the
 * worker thread reads; onDestroy sets the same flags. broadcastManager is assigned in onCreate, so
 * it exists before any broadcast is sent.
 */
package com.mivorio.dev842139.app961336;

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

public class FileDownloader extends IntentService {
    // Incoming action for intents
    public static final String ACTION_CANCEL =
            "com.mivorio.dev842139.app961336.FileDownloader.action.CANCEL";
    // Broadcast actions for feedback
    static final String BROADCAST_PROGRESS =
            "com.mivorio.dev842139.app961336.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADING =
            "com.mivorio.dev842139.app961336.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_DOWNLOADED =
            "com.mivorio.dev842139.app961336.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED =
            "com.mivorio.dev842139.app961336.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR =
            "com.mivorio.dev842139.app961336.FileDownloader.broadcast.ERROR";
    // Extra fields
    public static final String EXTRA_FROM_URI =
            "com.mivorio.dev842139.app961336.extra.FROM_URI";
    static final String EXTRA_TO_PATH =
            "com.mivorio.dev842139.app961336.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER =
            "com.mivorio.dev842139.app961336.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.mivorio.dev842139.app961336.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_OVERWRITE =
            "com.mivorio.dev842139.app961336.extra.OVERWRITE";
    static final String EXTRA_PROGRESS_BYTES =
            "com.mivorio.dev842139.app961336.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES =
            "com.mivorio.dev842139.app961336.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE =
            "com.mivorio.dev842139.app961336.extra.ERROR_MESSAGE";
    private static final String EXTRA_TIMESTAMP =
            "com.mivorio.dev842139.app961336.extra.TIMESTAMP";
    // State
    private volatile String fromUri;
    /**
     * Timestamp extra of the current request, or 0 when the request carried none. A cancel applies
     * only if its own timestamp is not older than this.
     */
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy, and read after downloadFile returns to choose
     * between the CANCELLED and DOWNLOADED broadcasts.
     */
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download, so a cancel from the main thread reaches the transfer that is
     * running now.
     */
    volatile ProgressReporter progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Download a file
     *
     * @param fromUri File to download
     * @param toPath File to save to or directory in which to save
     * @param acceptHeader    Value to use for Accept header
     * @param unacceptableMimeTypes    MIME types that should not be downloaded
     * @param overwrite    Whether to overwrite the file if it exists
     * @param sourceIntent    Source intent from which to copy extras when broadcasting
     * @return File that was downloaded, or null on failure
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent sourceIntent) {
        // Returns null without broadcasting; onHandleIntent has already rejected these cases with
        // an ERROR broadcast.
        if (fromUri == null || toPath == null)
            return null;

        File toFile = new File(toPath);
        // For a directory, the file name comes from the URL, e.g. a URI ending in
        // "/files/report.pdf" saved into directory d becomes d/report.pdf.
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            // The IllegalArgumentException is not caught below, because only IOException is
            // handled, so it leaves onHandleIntent.
            if (filename == null)
                throw new IllegalArgumentException(
                        getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, filename);
        }

        // An existing file counts as success without a DOWNLOADING broadcast, so the caller goes
        // straight to DOWNLOADED.
        if (!overwrite && toFile.exists())
            return toFile;

        // Hold a WifiLock during the download
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE)).createWifiLock(
                WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                // Without reference counting, one release undoes the acquire no matter how often
                // acquire ran.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // If the lock cannot be taken, the failure is logged and the download goes
                    // ahead without it.
                    e.printStackTrace();
                }
            }

            String toPathString = toFile.getAbsolutePath();
            Intent bi = new Intent();
            bi.setAction(BROADCAST_DOWNLOADING);
            bi.addCategory(Intent.CATEGORY_DEFAULT);
            // The request's extras are copied first so receivers can match the broadcast to their
            // request. The URI and path put afterwards override any copies with the same keys.
            if (sourceIntent != null)
                bi.putExtras(sourceIntent.getExtras());
            bi.putExtra(EXTRA_FROM_URI, fromUri);
            bi.putExtra(EXTRA_TO_PATH, toPathString);
            broadcastManager.sendBroadcast(bi);

            // Progress broadcasts get their own copy of the request intent so they carry the same
            // extras.
            progressListener = new ProgressReporter(fromUri, new Intent(sourceIntent));

            // Blocks this worker thread for the whole transfer, passing progress and the cancel
            // flag through progressListener.
            DownloadHelper.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
            // Returned even if a cancel arrived meanwhile; onHandleIntent checks the cancelled
            // flag before it reports success.
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            // After the ERROR broadcast, control falls through to return null, so onHandleIntent
            // sends no DOWNLOADED broadcast.
            broadcastError(fromUri, e.getMessage(), sourceIntent);
        } finally {
            // Runs on success, on IOException and on any uncaught exception, so the lock is not
            // kept after the method ends.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }

        return null;
    }

    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent ci = new Intent();
        ci.setAction(BROADCAST_CANCELLED);
        ci.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            ci.putExtras(sourceIntent.getExtras());
        ci.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(ci);
    }

    private void broadcastError(String fromUri, String error, Intent sourceIntent) {
        Intent ei = new Intent();
        ei.setAction(BROADCAST_ERROR);
        ei.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            ei.putExtras(sourceIntent.getExtras());
        ei.putExtra(EXTRA_FROM_URI, fromUri);
        ei.putExtra(EXTRA_ERROR_MESSAGE, error);
        broadcastManager.sendBroadcast(ei);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Lets a running transfer see the cancel at its next progress callback, and makes
        // onHandleIntent report CANCELLED instead of DOWNLOADED.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is acted on in onStartCommand; it is queued only so that the service stops in
        // turn, and starts no download.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp becomes 0, which lets any cancel for the same URI apply.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, so an existing target is replaced unless the caller opts
        // out.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri,
                    getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File toFile =
                downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes,
                        overwrite, intent);
        // A cancel takes priority over the result. When downloadFile returned null without a
        // cancel, the ERROR broadcast has already been sent.
        if (cancelled)
            broadcastCancelled(fromUri, intent);
        else if (toFile != null) {
            String toFilePath = toFile.getAbsolutePath();
            Intent di = new Intent();
            di.setAction(BROADCAST_DOWNLOADED);
            di.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                di.putExtras(intent.getExtras());
            di.putExtra(EXTRA_FROM_URI, fromUri);
            di.putExtra(EXTRA_TO_PATH, toFilePath);
            broadcastManager.sendBroadcast(di);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches the
        // download in progress instead of waiting behind it.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String cancelFromUri =
                        intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Example: with a running download stamped 1000, a cancel stamped 900 is stale and
                // ignored, while 1000, 1500 or an unstamped cancel applies.
                boolean cancel = cancelTimestamp == 0 || timestamp == 0 ||
                        cancelTimestamp >= timestamp;
                // A null URI cancels whatever is current, an empty string cancels nothing, and any
                // other value must equal the current URI.
                if (cancelFromUri == null ||
                        (cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && cancel)) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    broadcastCancelled(fromUri, intent);
                    // stopSelf without a start id stops the service and leads to onDestroy,
                    // dropping requests that are still queued.
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Per-download listener. DownloadHelper supplies the size through setTotalBytes and reports
     * bytes received through onProgress.
     */
    final class ProgressReporter implements DownloadHelper.ProgressListener {
        private String fromUri;
        private Intent sourceIntent;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final int getBufferSize() {
            // Examples: a 100 MB total gives 5 MB, while a 10 MB total gives 0.5 MB and so the 2
            // MB floor; an unset total of 0 also gives 2 MB.
            return Math.max((int) (0.05 * totalBytes), 1024 * 1024 * 2); // 5% of total, at least 2 MB
        }

        @Override
        public final boolean onProgress(long bytesReceived) {
            // Once cancelled, progress is no longer broadcast.
            if (!cancelled) {
                Intent pi = new Intent();
                pi.setAction(BROADCAST_PROGRESS);
                pi.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null)
                    pi.putExtras(sourceIntent.getExtras());
                pi.putExtra(EXTRA_FROM_URI, fromUri);
                pi.putExtra(EXTRA_PROGRESS_BYTES, bytesReceived);
                pi.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(pi);
            }
            // Hands the cancel flag back to DownloadHelper; it becomes true once a cancel or
            // onDestroy sets it.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }
    }
}
