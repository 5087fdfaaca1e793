/*
 * Runs one file download per queued intent on the IntentService worker thread and reports each
 * stage as a local broadcast that carries the request's extras: DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR. A CANCEL intent is matched on the main thread in onStartCommand and sets
 * volatile cancelled flags on the service and on the current ProgressListener. The worker reads
 * those flags through onProgress. downloadFile resolves the target file, holds a Wi-Fi lock while
 * it runs and hands the transfer to DownloadUtils. fromUri and timestamp record the request now
 * running, so later cancel intents can be compared with it.
 */
package com.mivorio.dev663676.app661982;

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
 * Simple large-file downloader.
 */
public class FileDownloader extends IntentService {
    LocalBroadcastManager broadcastManager;
    /**
     * Written by the worker in onHandleIntent and read on the main thread in onStartCommand, so
     * volatile keeps both threads in step.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Set per download in downloadFile; null until the first download starts, which is why every
     * use checks for null.
     */
    volatile ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // Flags both the service and the listener so a transfer still running on the worker sees
        // the cancel on its next onProgress call.
        this.cancelled = true;
        if (this.progressListener != null) {
            this.progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.mivorio.dev663676.app661982.FileDownloader.action.CANCEL")) {
                    String uri = intent.getStringExtra("com.mivorio.dev663676.app661982.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("com.mivorio.dev663676.app661982.extra.TIMESTAMP", 0);
                    boolean matches = true;

                    // Older cancels are ignored. For example, a cancel stamped 100 against a
                    // running download stamped 200 does not match. If either stamp is 0 the check
                    // is skipped and matches stays true.
                    if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
                        matches = false;
                    }
                    // A null URI cancels whatever is running. An empty URI cancels nothing.
                    // Otherwise the URI must equal the running one and the timestamp check must
                    // have passed.
                    if (uri == null || (uri.length() > 0 && uri.equals(this.fromUri) && matches)) {
                        this.cancelled = true;
                        if (this.progressListener != null) {
                            this.progressListener.cancelled = true;
                        }
                        // Reports this.fromUri, the download being cancelled, rather than the URI
                        // given in the cancel intent, which may be null.
                        sendCancelled(this.fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        // Cancellation runs here on the main thread, while onHandleIntent runs queued on a worker
        // thread. The cancel intent is still passed on to the queue, where onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents reach the queue too, because onStartCommand passes them to super. They
        // were already handled, so here they are skipped.
        if ("com.mivorio.dev663676.app661982.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        this.fromUri = intent.getStringExtra("com.mivorio.dev663676.app661982.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.mivorio.dev663676.app661982.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev663676.app661982.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev663676.app661982.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev663676.app661982.extra.UNACCEPTABLE_MIME_TYPES");
        // overwrite defaults to true, so an existing file is replaced unless the caller says
        // otherwise.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev663676.app661982.extra.OVERWRITE", true);

        if (this.fromUri == null || toPath == null) {
            sendError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File file = downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // The cancel flag takes priority: a cancelled transfer reports CANCELLED even when
            // downloadFile returned a file. A null file means an error broadcast was already sent.
            if (this.cancelled) {
                sendCancelled(this.fromUri, intent);
            } else if (file != null) {
                sendDownloaded(this.fromUri, file, intent);
            }
        }
    }

    private void sendDownloaded(String uri, File file, Intent parentIntent) {
        String toPath = file.getAbsolutePath();
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev663676.app661982.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Extras from the request come first, so the FROM_URI and TO_PATH put below replace any
        // values of the same name.
        if (parentIntent != null) {
            intent.putExtras(parentIntent.getExtras());
        }

        intent.putExtra("com.mivorio.dev663676.app661982.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev663676.app661982.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendCancelled(String uri, Intent parentIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev663676.app661982.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (parentIntent != null) {
            // This overload copies the extras of parentIntent into the new intent.
            intent.putExtras(parentIntent);
        }

        intent.putExtra("com.mivorio.dev663676.app661982.extra.FROM_URI", uri);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String uri, String error, Intent parentIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev663676.app661982.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (parentIntent != null) {
            intent.putExtras(parentIntent);
        }

        intent.putExtra("com.mivorio.dev663676.app661982.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev663676.app661982.extra.ERROR_MESSAGE", error);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Downloads fromUri to toPath; returns the target file, or null on error.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent parentIntent) {
        if (fromUri != null && toPath != null) {
            File to = new File(toPath);
            // When toPath is a directory, the file name is guessed from the URI and the file is
            // placed inside that directory.
            if (to.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                } else {
                    to = new File(to, fileName);
                }
            }

            // With overwrite false and the file already present, nothing is downloaded and the
            // existing file is returned, so the caller still broadcasts DOWNLOADED for it.
            if (overwrite || !to.exists()) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                try {
                    if (lock != null) {
                        // Without reference counting, one release() frees the lock however many
                        // times acquire() ran. A failed acquire is only logged, and the download
                        // goes on without the lock.
                        lock.setReferenceCounted(false);
                        try {
                            lock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    String absoluteToPath = to.getAbsolutePath();
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev663676.app661982.FileDownloader.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (parentIntent != null) {
                        downloadingIntent.putExtras(parentIntent.getExtras());
                    }

                    downloadingIntent.putExtra("com.mivorio.dev663676.app661982.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.mivorio.dev663676.app661982.extra.TO_PATH", absoluteToPath);
                    broadcastManager.sendBroadcast(downloadingIntent);

                    // Stored in the field so onStartCommand and onDestroy can flag it from the
                    // main thread. The intent is copied, so later progress broadcasts use their
                    // own instance.
                    this.progressListener = new ProgressListener(fromUri, new Intent(parentIntent));
                    DownloadUtils.download(fromUri, to, acceptHeader, unacceptableMimeTypes, progressListener);
                } catch (IOException e) {
                    e.printStackTrace();
                    // An I/O failure is reported as an ERROR broadcast with the exception message,
                    // and null stops onHandleIntent from sending DOWNLOADED.
                    sendError(fromUri, e.getMessage(), parentIntent);
                    return null;
                } finally {
                    // Runs on success, error and cancel alike, so the lock never outlives the
                    // download.
                    if (lock != null && lock.isHeld()) {
                        lock.release();
                    }
                }
            }
            return to;
        }
        return null;
    }

    /**
     * Connects DownloadUtils to the service: it supplies the read buffer size, takes the total
     * length and turns each progress step into a PROGRESS broadcast unless a cancel was seen.
     */
    private final class ProgressListener implements DownloadUtils.Listener {
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // For example, a 100,000,000-byte file gets a 5,000,000-byte buffer, while a file of
            // unknown size (totalBytes 0) gets the 2,097,152-byte minimum.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);             //2MB buffer or 5% of file size, whichever is larger
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // A cancel that came before this listener was stored flagged only the service.
            cancelled |= FileDownloader.this.cancelled;
            if (!cancelled) {
                FileDownloader.this.sendProgress(this.fromUri, progressBytes, this.totalBytes, this.originalIntent);
            }
            // Returns the cancel state to DownloadUtils. true means a cancel was requested, and
            // once true no more progress broadcasts are sent.
            return this.cancelled;
        }
    }

    /**
     * totalBytes is whatever setTotalBytes last stored, so it stays 0 if DownloadUtils never
     * reported a length.
     */
    private void sendProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev663676.app661982.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra("com.mivorio.dev663676.app661982.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev663676.app661982.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.mivorio.dev663676.app661982.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }
}
