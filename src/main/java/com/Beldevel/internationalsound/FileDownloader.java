/*
 * Downloads one file per queued request on the IntentService worker thread and reports each stage
 * as a local broadcast. onHandleIntent reads the request extras. downloadFile resolves the target
 * file, holds a Wi-Fi lock and hands the transfer to HttpDownloader with a ProgressReporter. The
 * broadcast helpers then announce downloading, progress, downloaded, cancelled or error. Cancel
 * requests act in onStartCommand on the main thread as soon as they arrive, so the volatile fields
 * carry state between that thread and the worker. Each broadcast copies the extras of the intent
 * it answers, so receivers can match it to their request.
 */
package com.Beldevel.internationalsound;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

  /**
   * Action to cancel a scheduled download of a file with a given URI.
   */
  /*package*/ static final String ACTION_CANCEL = "com.Beldevel.internationalsound.FileDownloader.action.CANCEL";

  /**
   * The URI of the file to be downloaded.
   */
  /*package*/ static final String EXTRA_FROM_URI = "com.Beldevel.internationalsound.extra.FROM_URI";

  /**
   * The path the file is saved to (a file or a directory).
   */
  /*package*/ static final String EXTRA_TO_PATH = "com.Beldevel.internationalsound.extra.TO_PATH";

  /**
   * The time of the download request; a cancel request older than the current download is ignored.
   */
  static final String EXTRA_TIMESTAMP = "com.Beldevel.internationalsound.extra.TIMESTAMP";

  /**
   * The value to send in a HTTP Accept header.
   */
  static final String EXTRA_ACCEPT_HEADER = "com.Beldevel.internationalsound.extra.ACCEPT_HEADER";

  /**
   * A list of Mime types which we would not accept.
   */
  static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.Beldevel.internationalsound.extra.UNACCEPTABLE_MIME_TYPES";

  /**
   * If true, we should overwrite an existing file if it already exists. Defaults to true.
   */
  /*package*/ static final String EXTRA_OVERWRITE = "com.Beldevel.internationalsound.extra.OVERWRITE";

  /**
   * A message containing an error description.
   */
  static final String EXTRA_ERROR_MESSAGE = "com.Beldevel.internationalsound.extra.ERROR_MESSAGE";

  /**
   * The number of downloaded bytes.
   */
  static final String EXTRA_PROGRESS_BYTES = "com.Beldevel.internationalsound.extra.PROGRESS_BYTES";

  /**
   * The total number of bytes in this file (if known).
   */
  static final String EXTRA_TOTAL_BYTES = "com.Beldevel.internationalsound.extra.TOTAL_BYTES";

  /**
   * An in-app broadcast sent when download progress is reported.
   */
  /*package*/ static final String BROADCAST_PROGRESS = "com.Beldevel.internationalsound.FileDownloader.broadcast.PROGRESS";

  /**
   * An in-app broadcast indicating that the download has been cancelled.
   */
  /*package*/ static final String BROADCAST_CANCELLED = "com.Beldevel.internationalsound.FileDownloader.broadcast.CANCELLED";

  /**
   * An in-app broadcast indicating that the file is downloading.
   */
  /*package*/ static final String BROADCAST_DOWNLOADING = "com.Beldevel.internationalsound.FileDownloader.broadcast.DOWNLOADING";

  /**
   * An in-app broadcast indicating that the file has been downloaded.
   */
  /*package*/ static final String BROADCAST_DOWNLOADED = "com.Beldevel.internationalsound.FileDownloader.broadcast.DOWNLOADED";

  /**
   * An in-app broadcast indicating that the download failed.
   */
  /*package*/ static final String BROADCAST_ERROR = "com.Beldevel.internationalsound.FileDownloader.broadcast.ERROR";

  /**
   * URI of the download in progress, which cancel requests are compared against; onHandleIntent
   * writes it and onStartCommand reads it.
   */
  private volatile String fromUri;

  /**
   * Created in onCreate; every broadcast goes through it, so none leaves the app.
   */
  android.support.v4.content.LocalBroadcastManager broadcastManager;

  /**
   * Request time of the current download, or 0 when the request had none.
   */
  private volatile long timestamp;

  /**
   * Set by a matching cancel or by onDestroy; onHandleIntent reads it after the transfer returns
   * to choose the cancelled broadcast over the downloaded one.
   */
  private volatile boolean cancelled;

  /**
   * Receives size and progress callbacks from HttpDownloader for one download and turns them into
   * progress broadcasts until flagged as cancelled.
   */
  final class ProgressReporter implements HttpDownloader.ProgressListener {

    private String fromUri;
    private long totalBytes;
    private Intent intent;
    /*package*/ volatile boolean cancelled;

    /*package*/ ProgressReporter(String fromUri, Intent intent) {
      this.fromUri = fromUri;
      this.intent = intent;
    }

    @Override
    public final int getBufferSize() {
      // Asks for 5% of the total size with a 2 MiB floor: 100,000,000 bytes gives 5,000,000, while
      // 10,000,000 bytes or an unknown size of 0 gives 2,097,152.
      int bufferSize = (int) (0.05 * totalBytes);
      if (bufferSize < 2 * 1024 * 1024) bufferSize = 2 * 1024 * 1024;
      return bufferSize;
    }

    @Override
    public final void setTotalBytes(long bytes) {
      this.totalBytes = bytes;
    }

    @Override
    public final boolean reportProgress(long bytes) {
      // Stops broadcasting once cancelled and hands the flag back, so the caller learns of the
      // cancel on its next report.
      if (!cancelled) {
        FileDownloader.broadcastProgress(FileDownloader.this,
            broadcastManager, fromUri, bytes, totalBytes, intent);
      }
      return cancelled;
    }

  }

  /**
   * Reporter of the latest download, kept so a cancel on the main thread can flag it; null until
   * the first transfer starts.
   */
  volatile ProgressReporter progressReporter;

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Flags the service and the running reporter, so a transfer still under way is reported as
    // cancelled once HttpDownloader returns.
    cancelled = true;
    if (progressReporter != null) {
      progressReporter.cancelled = true;
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Cancels act here on the main thread because onHandleIntent would only reach them after the
    // current download finished.
    if (intent != null) {
      String action = intent.getAction();
      if (action != null) {
        if (action.equals(ACTION_CANCEL)) {
          String targetUri = intent.getStringExtra(EXTRA_FROM_URI);
          long targetTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
          boolean timestampOk;
          // The cancel applies when either time is 0 or the cancel is no older than the download:
          // a cancel stamped 900 for a download stamped 1000 is ignored, one stamped 1000 or later
          // is honoured.
          if (targetTimestamp == 0 || timestamp == 0 || targetTimestamp >= timestamp) {
            timestampOk = true;
          } else {
            timestampOk = false;
          }
          // A cancel without a URI stops whatever is running; one with a URI must name the current
          // download exactly, and an empty URI matches nothing.
          if (targetUri == null || ((targetUri.length() > 0) && targetUri.equals(fromUri) && timestampOk)) {
            cancelled = true;
            if (progressReporter != null) {
              progressReporter.cancelled = true;
            }
            // Sent at once with the cancel intent's extras; onHandleIntent sends another when the
            // transfer returns.
            broadcastCancelled(fromUri, intent);
          }
        }
      }
    }
    // Passing the intent on queues a cancel too, where onHandleIntent discards it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A cancel was handled in onStartCommand; queued here as well, it starts no download.
    if (ACTION_CANCEL.equals(intent.getAction())) return;
    // A cancel ends only the download it was meant for, not the ones queued after it.
    cancelled = false;
    // Stored in fields before the transfer so a cancel arriving meanwhile can be matched against
    // this request.
    fromUri = intent.getStringExtra(EXTRA_FROM_URI);
    timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
    String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
    ArrayList<String> unacceptableMimeTypesArrayList = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
    boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
    // Missing source or destination ends the request with an error broadcast and no download.
    if (fromUri == null || toPath == null) {
      broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
      return;
    }
    File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypesArrayList, overwrite, intent);
    // A cancel wins over the result, so even a completed file is reported as cancelled. If not
    // cancelled and the file is null, downloadFile has already broadcast the error.
    if (cancelled) {
      broadcastCancelled(fromUri, intent);
      return;
    } else if (file != null) {
      broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
    }
  }

  /**
   * Returns the destination file on success or when an existing file is kept, and null after an
   * IOException. An undeterminable file name throws IllegalArgumentException out to
   * onHandleIntent.
   */
  private File downloadFile(String fromUri, String toPath, String acceptHeader,
      Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
    if (fromUri == null || toPath == null)
      return null;

    File destinationFile = new File(toPath);

    // A directory destination gets a file name guessed from the URL by URLUtil.guessFileName.
    if (destinationFile.isDirectory()) {
      String filename = URLUtil.guessFileName(fromUri, null, null);
      if (filename == null) {
        throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
      }
      destinationFile = new File(destinationFile, filename);
    }

    // Keeping an existing file skips the lock, the downloading broadcast and the transfer, yet
    // onHandleIntent still reports it as downloaded.
    if (!overwrite && destinationFile.exists()) {
      return destinationFile;
    }

    WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE))
        .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

    try {
      if (wifiLock != null) {
        // Not reference counted, so the single release in finally frees it.
        wifiLock.setReferenceCounted(false);
        try {
          // A device that refuses the lock still downloads, just without it.
          wifiLock.acquire();
        } catch (UnsupportedOperationException e) {
          e.printStackTrace();
        }
      }
      String toPathAbsolute = destinationFile.getAbsolutePath();
      broadcastDownloading(fromUri, toPathAbsolute, intent);
      // Stored before the transfer starts so a cancel during the transfer can reach it; it gets
      // its own copy of the request intent.
      progressReporter = new ProgressReporter(fromUri, new Intent(intent));
      HttpDownloader.download(fromUri, destinationFile, acceptHeader, unacceptableMimeTypes, progressReporter);
      return destinationFile;
    } catch (IOException e) {
      e.printStackTrace();
      // The exception message becomes the error text, then control falls through to return null.
      broadcastError(fromUri, e.getMessage(), intent);
    } finally {
      // Released on every exit, success and unchecked exceptions included, but only if actually
      // held.
      if (wifiLock != null && wifiLock.isHeld()) {
        wifiLock.release();
      }
    }
    return null;
  }

  /**
   * The request extras are copied first, so the URI and byte counts put afterwards replace
   * same-named extras.
   */
  private static void broadcastProgress(Context context, android.support.v4.content.LocalBroadcastManager broadcastManager,
      String fromUri, long downloadedBytes, long totalBytes, Intent intent) {
    Intent progressIntent = new Intent();
    progressIntent.setAction(BROADCAST_PROGRESS);
    progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (intent != null) {
      progressIntent.putExtras(intent.getExtras());
    }
    progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
    progressIntent.putExtra(EXTRA_PROGRESS_BYTES, downloadedBytes);
    progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
    broadcastManager.sendBroadcast(progressIntent);
  }

  private void broadcastCancelled(String fromUri, Intent intent) {
    Intent cancelledIntent = new Intent();
    cancelledIntent.setAction(BROADCAST_CANCELLED);
    cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (intent != null && intent.getExtras() != null) {
      cancelledIntent.putExtras(intent.getExtras());
    }
    // Carries the URI of the running download, which a cancel without a URI never named.
    cancelledIntent.putExtra(EXTRA_FROM_URI, fromUri);
    broadcastManager.sendBroadcast(cancelledIntent);
  }

  private void broadcastDownloading(String fromUri, String toPath, Intent intent) {
    Intent downloadingIntent = new Intent();
    downloadingIntent.setAction(BROADCAST_DOWNLOADING);
    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (intent != null) {
      downloadingIntent.putExtras(intent.getExtras());
    }
    downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
    downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
    broadcastManager.sendBroadcast(downloadingIntent);
  }

  private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
    Intent downloadedIntent = new Intent();
    downloadedIntent.setAction(BROADCAST_DOWNLOADED);
    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (intent != null) {
      downloadedIntent.putExtras(intent.getExtras());
    }
    downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
    // For a kept existing file this is that file's path.
    downloadedIntent.putExtra(EXTRA_TO_PATH, toPath);
    broadcastManager.sendBroadcast(downloadedIntent);
  }

  private void broadcastError(String fromUri, String errorMessage, Intent intent) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (intent != null && intent.getExtras() != null) {
      errorIntent.putExtras(intent.getExtras());
    }
    errorIntent.putExtra(EXTRA_FROM_URI, fromUri);
    // May be null when the IOException carried no message.
    errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
    broadcastManager.sendBroadcast(errorIntent);
  }

}
