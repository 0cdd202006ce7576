/*
 * Loads a playlist from a file, fills a loaded playlist with track data from string-array
 * resources, and writes playlists back to a file, working through one queued intent at a time on a
 * worker thread. The three actions share a static current playlist. A load sets it, an expand
 * reads it and replaces it with the expanded result, and a save writes it, so expand and save
 * depend on an earlier load or setLoadedPlaylist. Each step records a status in a field that is
 * mirrored into shared preferences, where static helpers read it. Outcomes go out as local
 * broadcasts carrying the filename, playlist id or status name.
 */
package com.valvarix.sykrdalyinsurance;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists
 * on a background thread instead of the main UI thread. Results are reported
 * through local broadcasts and the current status is kept in shared preferences.
 */
public class Audioplayer_1586843339_42e132e13f_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name is built from this prefix, so senders and receivers must use
	 * exactly the same string to match.
	 */
	public static String getActionPrefix() {
		return "com.valvarix.sykrdalyinsurance.Audioplayer_1586843339_42e132e13f" + ".PlaylistManager.";
	}

	/**
	 * Extras use a different prefix from the actions, so intents built elsewhere must use these
	 * exact keys.
	 */
	private static final String EXTRA_PREFIX = "com.valvarix.sykrdalyinsurance.PlaylistManager.extra.";

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	private static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR = getActionPrefix() + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME                  = "com.valvarix.sykrdalyinsurance.Audioplayer_1586843339_42e132e13f.PlaylistManager";
	private static final String PREFS_KEY_STATUS            = "STATUS";
	//
	private static Playlist loadedPlaylist = null;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread and reads them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;

	/**
	 * Lets other classes in the package supply or read the playlist that the expand and save
	 * actions work on.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	public Audioplayer_1586843339_42e132e13f_PlaylistManager() {
		super("Audioplayer_1586843339_42e132e13f_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// don't interrupt a save
		if (status!=PlaylistStatus.SAVING && null!=playlistFile && (playlistFile.isLoading() || playlistFile.isSaving())) {
			playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if (null!=playlistExpander && (playlistExpander.isPending() || playlistExpander.isExpanding())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null!=intent) {
			final String action = intent.getAction();
			// Cancel acts here on the main thread instead of waiting in the queue, because
			// IntentService handles intents one at a time and a queued cancel would only run after
			// the work it should stop.
			if (action != null && ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != playlistFile) {
					this.playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (null != playlistExpander) {
					this.playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, a cancel included, is still passed on and queued, and the cancel branch in
		// onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles the load, expand and save actions on the worker thread.
	 *
	 * @see IntentService
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null==intent) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default age limit is one day when the extra is missing; createLoadIntent passes
			// 0, which loadPlaylist treats as no limit.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			final Playlist loadedPlaylist;

			// A missing or empty filename fails before any file access, and the broadcast carries
			// ERROR_LOADING.
			if (null==filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename,null);
				return;
			} else {
				loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after the read, so a cancel that arrives during the read reports
				// CANCELLED_LOADING even if a playlist came back.
				if (cancelled
						|| (null != playlistFile && playlistFile.isCancelled())
						|| (null != playlistExpander && playlistExpander.isCancelled())
						) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename,null);
					return;
				}
			}
			if (null!=loadedPlaylist) {
				if (null!=loadedPlaylist) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_LOADED);
					broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					// The playlist itself is not put in the intent; receivers get only its id and
					// fetch it through getLoadedPlaylist.
					Audioplayer_1586843339_42e132e13f_PlaylistManager.loadedPlaylist = loadedPlaylist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				// A null result with no cancel means loadPlaylist left the status at STALE,
				// NOT_FOUND or ERROR_LOADING, and the status name tells receivers which one.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);
			// Expand needs a playlist left by an earlier load or by setLoadedPlaylist; without one
			// it fails with ERROR_EXPANDING.
			final Playlist loadedPlaylist = Audioplayer_1586843339_42e132e13f_PlaylistManager.loadedPlaylist;
			String loadedPlaylistId = null;
			Playlist expandedPlaylist = null;
			if (null==loadedPlaylist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			loadedPlaylistId = loadedPlaylist.id;

			// Each id defaults to 0 when absent, and getStringArray throws for an invalid id, so
			// callers must supply all four array ids.
			final int nResIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int nResIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int nResIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int nResIdTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns off the save after expanding. A null filename gets past this
			// check and is then rejected in savePlaylist with ERROR_SAVING.
			final boolean shouldSaveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			Resources resources;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylist.id);
				return;
			} else if (loadedPlaylist != null
						&& (resources = getResources()) != null) {
				// The expander gets the loaded playlist's id and name here, and its folder,
				// prefix, suffix and extension below, before expand combines the four arrays.
				playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
				if ( playlistExpander != null) {
					String[] audioFiles = resources.getStringArray(nResIdFiles);
					String[] titles = resources.getStringArray(nResIdTitles);
					String[] descriptions = resources.getStringArray(nResIdDescriptions);
					String[] trackTypes = resources.getStringArray(nResIdTypes);
					playlistExpander.folder = loadedPlaylist.folder;
					playlistExpander.prefix = loadedPlaylist.prefix;
					playlistExpander.suffix = loadedPlaylist.suffix;
					playlistExpander.extension = loadedPlaylist.extension;
					expandedPlaylist = playlistExpander.expand(audioFiles, titles, descriptions, trackTypes).build();
				}
			}
			// Checked after expand because onStartCommand or onDestroy can cancel the expander
			// from the main thread while expand runs here.
			if (null != playlistExpander && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylistId);
				return;
			}
			if (null!=expandedPlaylist) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (null!=expandedPlaylist) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the loaded one, so a later ACTION_SAVE writes
					// the expanded version.
					Audioplayer_1586843339_42e132e13f_PlaylistManager.loadedPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// The save runs on this same thread after the expanded broadcast, so receivers see
				// PLAYLIST_EXPANDED followed by PLAYLIST_SAVED or ERROR, and the status moves from
				// EXPANDED to SAVING.
				if (shouldSaveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, loadedPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current; if there is none, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(Audioplayer_1586843339_42e132e13f_PlaylistManager.loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		}
	}

	/**
	 * Reads the file and checks its age, returning the playlist only when it is fresh; otherwise
	 * it returns null and leaves a status explaining why.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		playlistFile = new Playlist.PlaylistFile();
		if (null != playlistFile) {
			try {
				// The clock is read before the file is read, so the time spent reading does not
				// add to the file's age.
				long createdAtMillisecsSinceEpoch = System.currentTimeMillis();
				playlistFile.read(this, filename);
				if (!playlistFile.isCancelled()
						&& !playlistFile.hasFailed()
						) {
					// Example: with a one-day limit of 86,400,000 ms and a file modified
					// 90,000,000 ms before the start, the difference exceeds the limit and the
					// status becomes STALE. A negative difference, meaning a modification time
					// after the start, is also stale. A limit of 0 or less skips the check.
					long difference = createdAtMillisecsSinceEpoch - playlistFile.lastModified;
					if (maxAgeMillisecs > 0 && (difference < 0 || difference > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						Playlist loadedPlaylist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
						return loadedPlaylist;
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException exception) {
				// FileNotFoundException must be caught before its superclass IOException, or a
				// missing file would be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Only a successful write broadcasts PLAYLIST_SAVED and returns early. Any other path, such as
	 * a null playlist, a null or empty name, or an IOException from write, falls through to
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		if (null != playlist && null != playlistFileName && !"".equals(playlistFileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (null == playlistFile) {
				return;
			} else {
				try {
					playlistFile.write(this, playlistFileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(playlistFileName);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
	}

	/**
	 * Each status goes both to the field, which broadcasts read, and to preferences, which other
	 * components read through getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREFS_KEY_STATUS, status);
	}

	private void putStatus(String prefsKey, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null!=preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			if (null!=editor) {
				editor.putString(prefsKey, status.name());
				// commit writes synchronously on this worker thread, so the stored status is on
				// disk before the next step runs.
				editor.commit();
			}
		}
	}

	/**
	 * Reads from preferences, so callers with no reference to the service see the last recorded
	 * status, even after the service has stopped; a missing key gives UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null!=preferences && preferences.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper)==PlaylistStatus.EXPANDING;
	}

	/**
	 * True only for the in-progress states named here; any other recorded status returns false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
	}

	/**
	 * Builds an explicit intent aimed at this service class, for the caller to pass to
	 * startService.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audioplayer_1586843339_42e132e13f_PlaylistManager.ACTION_LOAD, null
							   , context, Audioplayer_1586843339_42e132e13f_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// no age limit
		return intent;
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED);
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status name is always included so receivers can tell error kinds apart; the filename and
	 * id are added only when known, and expand failures send just the id.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (null!=filename) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null!=playlistId) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
