/*
 * Reads a saved cache map from the app's private files on the IntentService worker thread, hands
 * it to AudioCacheService under its file name, and reports the outcome by local broadcast. The
 * broadcast action ends in LOADED, FILE_NOT_FOUND or ERROR. It carries the file name and the
 * request's merge-and-delete flag back to the receiver.
 */
package com.valvarix.sykrdalyinsurance;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * IntentService that reads the map file FILENAME from the app's private files into a new map and
 * puts it in AudioCacheService under that name.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.valvarix.sykrdalyinsurance.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.valvarix.sykrdalyinsurance.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Stays ERROR unless the load succeeds or the file is missing; IO and JSON failures only
        // print their trace.
        String result = "ERROR";

        try {
            AudioCacheService.putCache(filename, load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        Intent broadcast = new Intent("com.valvarix.sykrdalyinsurance.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // Echoed from the request, false when absent, so the receiver gets the flag back with the
        // outcome.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Reads a map written by AudioCacheSaver.save; a missing file throws FileNotFoundException. */
    static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // openFileInput throws FileNotFoundException before the try, so in that case there is no
        // stream to close.
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, which ends the loop; chunks of up to 8192 bytes
            // are appended in order.
            for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        return AudioCacheMap.fromJson(bytes.toString("UTF-8"));
    }
}
