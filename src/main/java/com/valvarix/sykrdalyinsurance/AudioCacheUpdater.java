/*
 * Applies one finished download to the map named in the request and writes it back to its file,
 * then reports by local broadcast. It changes the map AudioCacheService holds under that name in
 * place, else loads the file, else starts a new map when the file is missing. The broadcast action
 * ends in SAVED or ERROR and always carries the key; only SAVED adds the path and the request's
 * autoplay extras.
 */
package com.valvarix.sykrdalyinsurance;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that records a finished download in a map file that is not the current one:
 * SET_DOWNLOADED marks KEY downloaded at PATH in the map named AUDIO_CACHE_FILENAME and saves that
 * file. Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.valvarix.sykrdalyinsurance.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_PREFIX = "com.valvarix.sykrdalyinsurance.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start command, before super queues the intent for the worker thread.
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }

        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        // Starts as ERROR; the action becomes SAVED only after the save returns.
        Intent broadcast = new Intent("com.valvarix.sykrdalyinsurance.AudioCacheUpdater.broadcast.ERROR");

        try {
            // The map AudioCacheService holds under that name, or else the one in that file.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }

            cache.setPath(key, path);
            cache.setMergeFlag(key, true);
            // Status goes last, so a status listener on a held map sees the path and merge flag
            // already set.
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.save(this, filename, cache);

            broadcast.setAction("com.valvarix.sykrdalyinsurance.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra(EXTRA_PREFIX + "PATH", path);
            broadcast.putExtra(EXTRA_PREFIX + "AUTOPLAY", intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
            // The cast picks the Parcelable overload of putExtra for the generic result.
            broadcast.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", (android.os.Parcelable) intent.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT"));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PREFIX + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
