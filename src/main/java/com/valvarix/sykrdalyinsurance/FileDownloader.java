/*
 * Runs HTTP downloads on the service's worker thread, while cancel requests arrive on the main
 * thread and are recorded in a map keyed by source uri that both threads share. onHandleIntent
 * checks that map before starting a download, download checks it after each read, and
 * onHandleIntent checks it once more to choose the outcome. download throws IOException for a
 * non-2xx status or a listed content type, streams the body to the path and broadcasts progress
 * per chunk. onHandleIntent turns the result into ERROR, CANCELLED or DOWNLOADED, and deletes the
 * file on ERROR and CANCELLED.
 */
package com.valvarix.sykrdalyinsurance;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService that downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports
 * through local broadcasts. Each broadcast carries the request's extras.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.valvarix.sykrdalyinsurance.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.valvarix.sykrdalyinsurance.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.valvarix.sykrdalyinsurance.extra.";
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    /**
     * The request's stamp; isCancelled compares it with the uri's cancel time, and a request
     * without it counts as stamped 0.
     */
    private static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";

    /** Uri to the time of its last CANCEL; requests made up to then are cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel reaches a download that is queued or running; a
        // running one stops at its next read.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA_FROM_URI) != null) {
            // Without a TIMESTAMP the cancel is dated now, so it covers every request for the uri
            // stamped up to this moment, queued or running. The entry is kept, so a later request
            // for the same uri passes only if it is stamped after the cancel.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }

        // Cancel intents are queued as well; onHandleIntent drops them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        String path = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");

        // A request that is already cancelled skips the download but still falls through to the
        // CANCELLED branch below.
        try {
            if (!isCancelled(intent)) {
                broadcast("DOWNLOADING", intent);
                download(intent, uri, path);
            }
        } catch (IOException e) {
            // An error that follows a cancel is reported as CANCELLED, not ERROR.
            if (!isCancelled(intent)) {
                new File(path).delete();
                broadcast("ERROR", new Intent(intent).putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage())));
                return;
            }
        }

        if (isCancelled(intent)) {
            // A partial file is removed.
            new File(path).delete();
            broadcast("CANCELLED", intent);
        } else {
            broadcast("DOWNLOADED", intent);
        }
    }

    private void download(Intent intent, String uri, String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }

        try {
            int code = connection.getResponseCode();
            // Integer division keeps the hundreds digit: 200 and 206 give 2 and pass, while 304
            // gives 3 and 404 gives 4, and both throw.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + uri);
            }

            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + contentType + " for " + uri);
            }

            // The value is -1 when the server sends no length, and it is passed on unchanged in
            // each PROGRESS broadcast.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            byte[] buffer = new byte[8192];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(path);
            try {
                // Stops at end of stream (-1) or at a cancel; a cancel leaves the loop without an
                // exception, and onHandleIntent then deletes the partial file.
                for (int count = in.read(buffer); count >= 0 && !isCancelled(intent); count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // One broadcast per read, with the running total: reads of 8192, 8192 and 3616
                    // bytes give totals of 8192, 16384 and 20000.
                    broadcast("PROGRESS", new Intent(intent)
                            .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes)
                            .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes));
                }
            } finally {
                // Both streams close on every path out of the loop, before the outer finally drops
                // the connection.
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(intent.getStringExtra(EXTRA_FROM_URI));
        return cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    private void broadcast(String name, Intent request) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        // Receivers must list CATEGORY_DEFAULT in their filter, since an intent matches only if
        // each of its categories is in the filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras, such as FROM_URI and TO_PATH, are copied, so a receiver can tell
        // which request a broadcast is about.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
