/*
 * Runs one playlist load through Audioplayer_1586889810_57f8bdd073_PlaylistManager: it registers a
 * local receiver for that class's playlist broadcasts, then starts the load intent. When the load
 * reports NOT_FOUND or STALE, expand sets a base playlist from string resources and starts the
 * EXPAND action with the ids of four resource arrays, the filename and a save flag, keeping the
 * receiver registered. The receiver calls onLoaded with the current playlist's items or onError
 * with a code. It unregisters itself on every broadcast it handles, except EXPANDED and a
 * NOT_LOADED that leads to expanding.
 */
package com.valvarix.sykrdalyinsurance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Loads the player's playlist through Audioplayer_1586889810_57f8bdd073_PlaylistManager. A missing
 * or stale file is replaced by the playlist expanded from the resource arrays, which is saved.
 */
public class PlaylistDataLoader {
    public interface LoadListener {
        void onLoaded(PlaylistData playlistData);

        /** Codes: -1 loading or saving failed, -2 cancelled, -3 expanding failed. */
        void onError(String message, int code);
    }

    private final Context context;

    public PlaylistDataLoader(Context context) {
        this.context = context;
    }

    /**
     * The receiver matches on action and status only, not on filename.
     */
    public void load(final String filename, final LoadListener listener) {
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        IntentFilter filter = new IntentFilter(Audioplayer_1586889810_57f8bdd073_PlaylistManager.ACTION_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1586889810_57f8bdd073_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1586889810_57f8bdd073_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        filter.addAction(Audioplayer_1586889810_57f8bdd073_PlaylistManager.ACTION_PLAYLIST_SAVED);
        filter.addAction(Audioplayer_1586889810_57f8bdd073_PlaylistManager.ACTION_ERROR);
        // Broadcasts that carry CATEGORY_DEFAULT match only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                String action = intent.getAction();
                // The status travels as a PlaylistStatus name and is compared as a string.
                String status = intent.getStringExtra(Audioplayer_1586889810_57f8bdd073_PlaylistManager.EXTRA_STATUS);

                if (Audioplayer_1586889810_57f8bdd073_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(action)
                        && (PlaylistStatus.NOT_FOUND.name().equals(status) || PlaylistStatus.STALE.name().equals(status))) {
                    // The receiver stays registered, so the expansion's later broadcasts still
                    // reach it. Other NOT_LOADED statuses fall through to the error branches.
                    expand(filename);
                    return;
                }

                // An expanded playlist is shown at once; its save still reports in.
                if (!Audioplayer_1586889810_57f8bdd073_PlaylistManager.ACTION_PLAYLIST_EXPANDED.equals(action)) {
                    // Removing itself ends this load's handling; after EXPANDED it stays until a
                    // later broadcast, such as SAVED or ERROR, arrives.
                    broadcastManager.unregisterReceiver(this);
                }

                if (Audioplayer_1586889810_57f8bdd073_PlaylistManager.ACTION_PLAYLIST_LOADED.equals(action)
                        || Audioplayer_1586889810_57f8bdd073_PlaylistManager.ACTION_PLAYLIST_EXPANDED.equals(action)) {
                    // Items come from the manager's current playlist, not from the intent, and the
                    // list is handed on without a copy.
                    listener.onLoaded(new PlaylistData(Audioplayer_1586889810_57f8bdd073_PlaylistManager.getCurrentPlaylist().items));
                } else if (PlaylistStatus.CANCELLED_LOADING.name().equals(status) || PlaylistStatus.CANCELLED_EXPANDING.name().equals(status)) {
                    listener.onError(context.getString(R.string.playlist_cancelled), -2);
                } else if (PlaylistStatus.ERROR_EXPANDING.name().equals(status)) {
                    listener.onError(context.getString(R.string.playlist_not_expanded), -3);
                } else if (!Audioplayer_1586889810_57f8bdd073_PlaylistManager.ACTION_PLAYLIST_SAVED.equals(action)) {
                    listener.onError(context.getString(R.string.playlist_not_loaded), -1);
                }
            }
        }, filter);

        // Registered first so the receiver is in place before the service can broadcast.
        context.startService(Audioplayer_1586889810_57f8bdd073_PlaylistManager.createLoadIntent(context, filename));
    }

    /** Sets the base playlist from resources and has it expanded from the arrays and saved. */
    private void expand(String filename) {
        Playlist playlist = new Playlist(context.getString(R.string.playlist_id), context.getString(R.string.playlist_name));
        // Ends with the separator so that folder + prefix + entry joins into a path under the
        // app's external music directory.
        playlist.folder = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC).getPath() + File.separator;
        playlist.prefix = context.getString(R.string.playlist_prefix);
        playlist.suffix = context.getString(R.string.playlist_suffix);
        playlist.extension = context.getString(R.string.playlist_extension);
        // Set before EXPAND starts; the receiver later reads getCurrentPlaylist for the items it
        // reports.
        Audioplayer_1586889810_57f8bdd073_PlaylistManager.setCurrentPlaylist(playlist);

        Intent intent = new Intent(Audioplayer_1586889810_57f8bdd073_PlaylistManager.ACTION_EXPAND, null,
                context, Audioplayer_1586889810_57f8bdd073_PlaylistManager.class);
        // Passes the array resource ids, not the arrays themselves.
        intent.putExtra(Audioplayer_1586889810_57f8bdd073_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(Audioplayer_1586889810_57f8bdd073_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(Audioplayer_1586889810_57f8bdd073_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(Audioplayer_1586889810_57f8bdd073_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        // Together with EXTRA_SAVE_AFTER_EXPANDING, this saves the expansion under the same
        // filename the load looked for.
        intent.putExtra(Audioplayer_1586889810_57f8bdd073_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1586889810_57f8bdd073_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        context.startService(intent);
    }
}
