/*
 * Runs playlist jobs on the service's background worker thread, one queued request at a time:
 * loading a playlist file, expanding the current playlist from four string-array resources, and
 * saving a playlist to a file. Every step records its progress through setStatus, which sets a
 * volatile field and commits the status to private shared preferences, so other components can
 * poll it through readStatus and the isX helpers. Results go out as local broadcasts carrying the
 * filename, playlist id or status name. A loaded or expanded playlist is kept in a static field
 * that later expand and save requests read, so an expand needs an earlier load or
 * setCurrentPlaylist. A cancel intent is handled on the calling thread in onStartCommand and marks
 * the active loader and expander cancelled.
 */
package com.valvarix.sykrdalyinsurance;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_Module_PlaylistManager extends IntentService {
    /**
     * getActionPrefix is a static method, so calling it here works even though it is declared
     * further down; every action and broadcast name below shares this prefix.
     */
    private static final String ACTION_PREFIX = getActionPrefix();
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX +
            "broadcast.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX +
            "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX +
            "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX +
            "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX +
            "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_BROADCAST_PREFIX +
            "ERROR";
    private static final String EXTRA_PREFIX = "com.example.app.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Set in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * The volatile fields are written by onStartCommand and onDestroy on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static, so it outlives this service instance and is shared with setCurrentPlaylist and
     * getCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_Module_PlaylistManager() {
        super("Audioplayer_1586937486_b7c4e1bc1b_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load or save in progress is marked cancelled unless the status is SAVING, so a save is
        // left to finish.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }

        if(expander != null && (expander.isPending() || expander.isExpanding())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onHandleIntent is busy with the current request, so a cancel must act here to reach it.
        // The cancelled flag is never reset, so load and expand requests still queued in this
        // instance are reported as cancelled.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if(loader != null) {
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }

            if(expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // The cancel intent is still queued and later reaches onHandleIntent, where it matches no
        // action and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action;
        final String filename;
        final String plistId;
        Playlist loadedPlaylist, expandedPlaylist;
        boolean savePlaylistFlag;

        if(intent != null) {
            action = intent.getAction();

            if(ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                // An empty or missing filename fails at once with ERROR_LOADING, without touching
                // the loader.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                // Checked after the read because a cancel can arrive while loadPlaylist runs; a
                // cancelled expander left from an earlier expand also counts.
                if(cancelled ||
                        (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if(loadedPlaylist != null) {
                    if(loadedPlaylist != null) {
                        intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_LOADED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Only a successful load replaces the current playlist.
                        currentPlaylist = loadedPlaylist;

                        intent.putExtra(EXTRA_FILENAME, filename);
                        intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                        broadcaster.sendBroadcast(intent);
                    }
                } else {
                    intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    intent.putExtra(EXTRA_STATUS, status.name());
                    intent.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(intent);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                expandedPlaylist = null;

                // Expanding needs a playlist from an earlier load, expand or setCurrentPlaylist.
                if(currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                plistId = currentPlaylist.id;
                // Resource ids default to 0 when the extra is absent.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String plistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a non-empty filename; a null filename passes this
                // check, and savePlaylist then reports ERROR_SAVING.
                savePlaylistFlag = !"".equals(plistFilename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, plistId);
                    expandedPlaylist = null;
                    return;
                } else if (currentPlaylist != null) {
                    final Resources resources = getResources();

                    if (resources != null) {
                        // Stored in the field so onStartCommand and onDestroy can cancel it while
                        // expand runs.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                        if (expander != null) {
                            String[] filesArray = resources.getStringArray(filesResId);
                            String[] titlesArray = resources.getStringArray(titlesResId);
                            String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                            String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                            // The expander gets the source playlist's folder, prefix, suffix and
                            // extension before expand is called.
                            expander.folder = currentPlaylist.folder;
                            expander.prefix = currentPlaylist.prefix;
                            expander.suffix = currentPlaylist.suffix;
                            expander.extension = currentPlaylist.extension;

                            expandedPlaylist = expander.expand(filesArray, titlesArray,
                                    descriptionsArray, trackTypesArray).build();
                        }
                    }
                }

                // Catches a cancel that arrived during expand.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, plistId);
                    return;
                }

                if(expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told before the broadcast and before the current playlist is
                    // replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if(expandedPlaylist != null) {
                        intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = expandedPlaylist;

                        intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcaster.sendBroadcast(intent);
                    }

                    // A failed save after a good expand leaves the status at ERROR_SAVING and
                    // sends an error broadcast after the expanded one.
                    if(savePlaylistFlag) {
                        savePlaylist(expandedPlaylist, plistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, plistId);
                    return;
                }
            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // A null current playlist or a missing filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

                return;
            } else {
            }
        }
    }

    /**
     * Returns the playlist only when the read succeeds, is not cancelled and the file is fresh
     * enough; otherwise returns null with the status set to NOT_FOUND, ERROR_LOADING or STALE, or
     * left at LOADING after a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Kept in the field so onStartCommand and onDestroy can cancel the read.
        loader = new Playlist.PlaylistFile();

        if(loader != null) {
            try {
                // Taken before the read, so the time spent reading does not add to the file's age.
                final long timeNowMillis = System.currentTimeMillis();

                loader.read(this, filename);

                // Returns null. A failed read sets ERROR_LOADING; a cancelled load is turned into
                // CANCELLED_LOADING by the caller.
                if(loader.isCancelled() || loader.hasFailed()) {
                    if(loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // With a one-day limit of 86,400,000 ms and a file last modified two days ago, the
                // age is 172,800,000 ms, which exceeds the limit, so the load is STALE. A negative
                // age, from a modification time in the future, is also treated as stale.
                long lastModifiedTimeAgeMillis = timeNowMillis - loader.lastModified;

                if (maxAgeMillis > 0 && (lastModifiedTimeAgeMillis < 0 ||
                        lastModifiedTimeAgeMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified on the worker thread before any broadcast goes out.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Every path that does not reach SAVED, including a null playlist or an empty filename, ends
     * in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so a cancel during the write reaches this object.
            loader = new Playlist.PlaylistFile(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.write(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change is written to disk, so readStatus in another component sees the latest
     * step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        saveStatusPref("STATUS", status);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        final SharedPreferences pref = getSharedPreferences("com.example.app.Audioplayer_1586937486_b7c4e1bc1b.PlaylistManager",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;

        if(pref != null) {
            editor = pref.edit();

            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously; this runs on the worker thread, so the stored
                // status is current before the next step.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise returns the last status
     * written, which persists across service restarts.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences pref = context.getSharedPreferences("com.example.app.Audioplayer_1586937486_b7c4e1bc1b.PlaylistManager",
                Context.MODE_PRIVATE);

        if(pref != null && pref.contains("STATUS")) {
            status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 disables the staleness check, so loads started through this intent accept a
     * file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null,
                context, Audioplayer_Module_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String plistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status name is always included; the filename and playlist id are added only when
        // known.
        intent.putExtra(EXTRA_STATUS, status.name());

        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if(plistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, plistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Public so callers can build the same action names outside this class.
     */
    public static String getActionPrefix() {
        return "com.example.app.Audioplayer_1586937486_b7c4e1bc1b.PlaylistManager.";
    }
}
