package com.valvarix.sykrdalyinsurance;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * IntentService that writes the map AudioCacheService holds under FILENAME to that file in the
 * app's private files. Started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.valvarix.sykrdalyinsurance.extra.FILENAME";
    /** Not the downloads' id, so ending this foreground leaves their notification alone. */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "ERROR";

        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache != null) {
                save(this, filename, cache);
                result = "SAVED";
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }

        Intent broadcast = new Intent("com.valvarix.sykrdalyinsurance.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Writes the map to the file in the app's private files. */
    static void save(Context context, String filename, AudioCacheMap cache) throws IOException, JSONException {
        String json = cache.toJson();
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(json.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /** A service started with startForegroundService must call startForeground. */
    static void startForeground(Service service) {
        service.startForeground(NOTIFICATION_ID,
                new NotificationCompat.Builder(service, AudioCacheService.AUDIO_DOWNLOAD_NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }
}
