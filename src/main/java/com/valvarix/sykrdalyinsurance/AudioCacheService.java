/*
 * Keeps one current AudioCacheMap of audio entries keyed by uri, and drives four worker services
 * through local broadcasts: FileDownloader fetches files, AudioCacheSaver writes a named map,
 * AudioCacheLoader reads one, and AudioCacheUpdater records a download in a map file that is not
 * current. Commands come in through onStartCommand or from bound callers and start those workers.
 * The four receivers registered in onCreate turn the workers' results into status changes on the
 * map and into AudioCache.broadcast events for the rest of the app. Named maps are shared through
 * a static table keyed by filename. While any download counts in activeDownloads the service stays
 * in the foreground; when the count returns to zero, the map is saved if lastChangeTime is later
 * than lastSaveTime.
 */
package com.valvarix.sykrdalyinsurance;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements StatusReporter {
	public static final String AUDIO_DOWNLOAD_NOTIFICATION_CHANNEL_ID = "audio_cache";

	/**
	 * Set in onCreate. Every receiver here is registered on it and every outgoing broadcast is
	 * sent through it, so all of this traffic stays inside the app process.
	 */
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Name of the map file that cache belongs to; empty until switchCache sets it. It is the
	 * default filename for SAVE_CACHE and LOAD_CACHE, and it travels with each download as
	 * AUDIO_CACHE_FILENAME so download events can be matched back to a map.
	 */
	private String currentName = "";
	/**
	 * File a save is running for, or empty when none is. startSaver refuses a second save under
	 * the same name, and saver events for any other name are ignored.
	 */
	private String savingName;
	/**
	 * File a load is running for, or empty when none is. startLoader skips a name equal to it, and
	 * loader events for any other name are ignored, except for merge loads.
	 */
	private String loadingName;
	/**
	 * Name of a load that waits for the running save to end. The saver receiver starts it and then
	 * clears it; startLoader also clears it when it starts that name directly.
	 */
	private String queuedName = "";
	/**
	 * Uris this service has started, or has seen start downloading, whose end it still has to
	 * handle. It is null rather than empty, so any read must check for null first.
	 */
	private Set<String> pendingDownloads;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Number of foreground holds. showForeground raises it, finishDownload lowers it, and it is
	 * clamped at zero.
	 */
	private int activeDownloads;
	/**
	 * Time of the latest change to the map. It moves on every status change, on a load of the
	 * current map and on a merge.
	 */
	private long lastChangeTime;
	/**
	 * saveStartTime of the last save that succeeded. Example: a change at 1000, a save that starts
	 * at 1200, another change at 1300, then SAVED arrives; lastSaveTime becomes 1200, which is
	 * below 1300, so a save is still pending.
	 */
	private long lastSaveTime;
	private long saveStartTime;

	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Handles results from AudioCacheSaver. Each of the three outcomes acts only on the save named
	 * by savingName. Each outcome then frees savingName and starts the load that was queued behind
	 * the save, so a queued load never runs at the same time as the save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.valvarix.sykrdalyinsurance.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.valvarix.sykrdalyinsurance.extra.FILENAME");
				if (filename != null && filename.equals(savingName)) {
					// lastSaveTime moves only on a successful save, to the time that save started,
					// so a change made while it ran still counts. After a cancel or error,
					// hasPendingSave stays true, so the next saveCurrentIfChanged tries again.
					lastSaveTime = saveStartTime;
					broadcastSaved(filename);
					savingName = "";
					if (queuedName != null && queuedName.length() > 0) {
						startLoader(queuedName);
						queuedName = "";
					}
				}
			} else if ("com.valvarix.sykrdalyinsurance.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.valvarix.sykrdalyinsurance.extra.FILENAME");
				if (filename != null && filename.equals(savingName)) {
					broadcastCancelled(filename);
					savingName = "";
					if (queuedName != null && queuedName.length() > 0) {
						startLoader(queuedName);
						queuedName = "";
					}
				}
			} else if ("com.valvarix.sykrdalyinsurance.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.valvarix.sykrdalyinsurance.extra.FILENAME");
				if (filename != null && filename.equals(savingName)) {
					broadcastError();
					savingName = "";
					if (queuedName != null && queuedName.length() > 0) {
						startLoader(queuedName);
						queuedName = "";
					}
				}
			}
		}

	}

	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Handles results from AudioCacheLoader. A load sent with MERGE_AND_DELETE (see
	 * startMergeLoad) folds another map file into the current map. A plain load either becomes the
	 * current map or is held for a later switch.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.valvarix.sykrdalyinsurance.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.valvarix.sykrdalyinsurance.extra.FILENAME");

				// A LOADED event with no name cannot be matched to any request, so it is dropped.
				if (filename == null || filename.length() <= 0) {
					return;
				}

				boolean mergeAndDelete = intent.getBooleanExtra("com.valvarix.sykrdalyinsurance.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					// mergeAndDelete returns false for the current name, or when no map is stored
					// under the name. Only a real merge marks the map as changed and announces the
					// load.
					if (mergeAndDelete(filename)) {
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				} else if (filename.equals(currentName)) {
					// At this point loadingName usually still equals filename. So if no map is
					// stored under the name, the startLoader call inside switchCache returns at
					// once instead of starting a second load; clearing loadingName before this
					// call would change that. With a stored map, merge keeps any entries added to
					// the old map while the load ran.
					switchCache(filename, true);
					if (filename.equals(queuedName)) {
						queuedName = "";
					}
					// The merged entries count as an unsaved change, so the next
					// saveCurrentIfChanged writes them back.
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(filename);
					loadingName = "";
				} else if (filename.equals(loadingName)) {
					// Loaded while another map is current: the map is held under its name for a
					// later selectCache.
					broadcastLoaded(filename);
					loadingName = "";
				}
			} else if ("com.valvarix.sykrdalyinsurance.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.valvarix.sykrdalyinsurance.extra.FILENAME");
				if (filename != null && filename.equals(loadingName)) {
					broadcastCancelled(filename);
					loadingName = "";
				}
			} else if ("com.valvarix.sykrdalyinsurance.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.valvarix.sykrdalyinsurance.extra.FILENAME");

				boolean mergeAndDelete = intent.getBooleanExtra("com.valvarix.sykrdalyinsurance.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					// The map file to merge is gone. The preference mark makes startMergeLoad skip
					// this name from now on.
					markNotFound(AudioCacheService.this, filename);
					return;
				}

				if (filename != null && filename.equals(loadingName)) {
					broadcastError();
					loadingName = "";
				}
			} else if ("com.valvarix.sykrdalyinsurance.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.valvarix.sykrdalyinsurance.extra.FILENAME");

				boolean mergeAndDelete = intent.getBooleanExtra("com.valvarix.sykrdalyinsurance.extra.MERGE_AND_DELETE", false);
				// A failed merge load is dropped without a not-found mark, so a later
				// startMergeLoad asks for it again.
				if (mergeAndDelete) {
					return;
				}

				if (filename != null && filename.equals(loadingName)) {
					broadcastError();
					loadingName = "";
				}
			}
		}
	}

	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Handles results from AudioCacheUpdater, which records a finished download in a map file that
	 * is not current. A download still pending here is closed once: its uri leaves the pending set
	 * before finishDownload lowers the count, so a second event for the same uri only broadcasts.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.valvarix.sykrdalyinsurance.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String uri = intent.getStringExtra("com.valvarix.sykrdalyinsurance.extra.KEY");
				if (uri != null && uri.length() > 0) {
					String path = intent.getStringExtra("com.valvarix.sykrdalyinsurance.extra.PATH");

					boolean autoplay = intent.getBooleanExtra("com.valvarix.sykrdalyinsurance.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.valvarix.sykrdalyinsurance.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}

					// A download for another map is still pending here only when the current map
					// had no entry for it. Otherwise the FileDownloader receiver has already ended
					// it, and only the DOWNLOADED broadcast is repeated.
					if (isPendingDownload(uri)) {
						removePendingDownload(uri);
						broadcastDownloaded(uri, path);
						finishDownload();
					} else {
						broadcastDownloaded(uri, path);
					}
				}
			} else if ("com.valvarix.sykrdalyinsurance.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.valvarix.sykrdalyinsurance.extra.KEY");
				if (uri != null && uri.length() > 0) {
					if (isPendingDownload(uri)) {
						removePendingDownload(uri);
						finishDownload();
					}
				}
			} else if ("com.valvarix.sykrdalyinsurance.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.valvarix.sykrdalyinsurance.extra.KEY");
				if (uri != null && uri.length() > 0) {
					if (isPendingDownload(uri)) {
						removePendingDownload(uri);
						finishDownload();
					}
				}
			}
		}
	}

	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Handles events from FileDownloader. Each event carries the name of the map the download was
	 * requested for. The pending set and activeDownloads are kept in step whether or not that map
	 * is still current.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// This is the currentName that enqueueDownload or cancelDownload sent at request time.
			// It may differ from currentName now if selectCache ran in between.
			String cacheFilename = intent.getStringExtra("com.valvarix.sykrdalyinsurance.extra.AUDIO_CACHE_FILENAME");
			// True when the download was requested for the map in use now. Otherwise an event is
			// handled only if the current map also knows the uri; a pending download still ends.
			boolean currentIsActive = cacheFilename != null && cacheFilename.equals(currentName);

			if ("com.valvarix.sykrdalyinsurance.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.valvarix.sykrdalyinsurance.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					// The event is for another map and this map does not know the uri, so nothing
					// here changes. The uri joins the pending set only through a DOWNLOADING event
					// it accepts.
					if (!currentIsActive && !cache.hasEntry(uri)) {
						return;
					}

					String path = intent.getStringExtra("com.valvarix.sykrdalyinsurance.extra.TO_PATH");
					cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
					addPendingDownload(uri);
					broadcastDownloading(uri, path);
				}
			}

			if ("com.valvarix.sykrdalyinsurance.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra("com.valvarix.sykrdalyinsurance.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (currentIsActive || cache.hasEntry(uri)) {
						String path = intent.getStringExtra("com.valvarix.sykrdalyinsurance.extra.TO_PATH");
						// Sets the merge flag on the entry; delete clears it again.
						cache.setMergeFlag(uri, true);
						cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.valvarix.sykrdalyinsurance.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.valvarix.sykrdalyinsurance.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ignored) {
								}
							}
						}

						boolean finish = false;
						// The download is closed here when it was requested for the current map or
						// is still counted as pending. The decision is taken before
						// removePendingDownload runs, because the pending check would be false
						// afterwards.
						if (currentIsActive || isPendingDownload(uri)) {
							finish = true;
						}
						removePendingDownload(uri);

						broadcastDownloaded(uri, path);
						if (finish) {
							finishDownload();
						}
					}

					// For a map that is not current, the result is also sent to AudioCacheUpdater
					// so that map's file records it. This happens whether or not the block above
					// ran.
					if (!currentIsActive) {
						String path = intent.getStringExtra("com.valvarix.sykrdalyinsurance.extra.TO_PATH");
						updateDownloaded(cacheFilename, uri, path, intent);
					}
				}
			}

			if ("com.valvarix.sykrdalyinsurance.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.valvarix.sykrdalyinsurance.extra.FROM_URI");
				if (uri == null || uri.length() <= 0) {
					return;
				}

				if (!currentIsActive && !cache.hasEntry(uri)) {
					return;
				}

				// A missing extra reads as 0. Both counts are narrowed to int because setProgress
				// takes ints.
				long progressBytes = intent.getLongExtra("com.valvarix.sykrdalyinsurance.extra.PROGRESS_BYTES", 0);
				long totalBytes = intent.getLongExtra("com.valvarix.sykrdalyinsurance.extra.TOTAL_BYTES", 0);
				String fileName = "";
				String path = intent.getStringExtra("com.valvarix.sykrdalyinsurance.extra.TO_PATH");
				if (path != null) {
					// Only the last path segment is shown, for example "/files/audio/a1.mp3"
					// becomes "a1.mp3".
					fileName = baseName(path);
				}

				Notification notification = getNotificationBuilder()
						.setContentText(fileName)
						.setProgress((int) totalBytes, (int) progressBytes, false)
						.build();
				// Uses the same id as startForeground, so each update replaces the foreground
				// notification instead of adding a second one.
				notificationManager.notify(R.id.audio_download_notification, notification);
			}

			if ("com.valvarix.sykrdalyinsurance.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.valvarix.sykrdalyinsurance.extra.FROM_URI");

				if (uri == null || uri.length() <= 0) {
					return;
				}

				if (!currentIsActive && !cache.hasEntry(uri)) {
					// A download still pending here ends all the same.
					if (isPendingDownload(uri)) {
						removePendingDownload(uri);
						finishDownload();
					}
					return;
				}

				// Sets CANCELLED on the entry, which goes out as a STATUS_CHANGE through
				// cacheStatusListener.
				cache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);

				// As with DOWNLOADED, the count is lowered only for a download of the current map
				// or one still pending.
				if (currentIsActive || isPendingDownload(uri)) {
					removePendingDownload(uri);
					finishDownload();
				}
			}

			if ("com.valvarix.sykrdalyinsurance.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.valvarix.sykrdalyinsurance.extra.FROM_URI");

				if (uri == null || uri.length() <= 0) {
					return;
				}

				if (!currentIsActive && !cache.hasEntry(uri)) {
					// A download still pending here ends all the same.
					if (isPendingDownload(uri)) {
						removePendingDownload(uri);
						finishDownload();
					}
					return;
				}

				// The entry's status becomes ERROR before the error broadcast, so listeners see
				// the status first.
				cache.setStatus(uri, CacheItem.CacheStatus.ERROR);

				String errorMessage = intent.getStringExtra("com.valvarix.sykrdalyinsurance.extra.ERROR_MESSAGE");
				// As in broadcastErrorMessage, the text travels in ERROR_MESSAGE and the uri in FILE.
				if (errorMessage != null && errorMessage.length() > 0) {
					Intent errorIntent = new Intent();
					errorIntent.setAction("com.valvarix.sykrdalyinsurance.AudioCache.broadcast.ERROR");
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra("com.valvarix.sykrdalyinsurance.extra.ERROR_MESSAGE", errorMessage);
					errorIntent.putExtra("com.valvarix.sykrdalyinsurance.extra.FILE", uri);
					broadcastManager.sendBroadcast(errorIntent);
				} else {
					broadcastError();
				}

				if (currentIsActive || isPendingDownload(uri)) {
					removePendingDownload(uri);
					finishDownload();
				}
			}
		}
	}

	/**
	 * Called by AudioCacheMap with the outcome of removing a file. Success becomes a DELETED
	 * broadcast; failure becomes an ERROR broadcast whose message names the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(String uri, String path, boolean successful) {
			if (successful) {
				broadcastDeleted(uri, path);
			} else {
				String deleteErrorMessage = getString(R.string.unable_to_delete_file, path);
				broadcastErrorMessage(uri, deleteErrorMessage);
			}
		}
	};

	/**
	 * Built when the instance is constructed, using the static default size. onCreate replaces it
	 * when it is null or the shared EMPTY_CACHE, and onDestroy sets it to null, so the accessors
	 * below check for null.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

	/**
	 * Optional outside listener. It is called after the STATUS_CHANGE broadcast for each status
	 * change of the current map.
	 */
	private StatusReporter.StatusListener statusListener;
	/**
	 * Attached to each map that becomes current. Each status change marks the map as changed for
	 * hasPendingSave, broadcasts the change, then forwards it to statusListener.
	 */
	private StatusReporter.StatusListener cacheStatusListener = new StatusReporter.StatusListener() {
		@Override
		public void onStatusChanged(String uri, CacheItem.CacheStatus status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChanged(uri, status);
			if (statusListener != null) {
				statusListener.onStatusChanged(uri, status);
			}
		}
	};

	/**
	 * Capacity passed to every AudioCacheMap made here. It is static so the field initializer
	 * above can call it.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O onward. This one has low importance, is
		// hidden on the lock screen, and shows no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					AUDIO_DOWNLOAD_NOTIFICATION_CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel),
					android.app.NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Ensures the service writes into a map of its own rather than into the shared
		// EMPTY_CACHE.
		if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}

		// Without this line, status changes of the first map would reach neither the broadcasts
		// nor hasPendingSave.
		cache.statusListener = cacheStatusListener;

		// Each receiver is registered once. The null checks pair with onDestroy, which unregisters
		// each receiver and sets its field to null.
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.valvarix.sykrdalyinsurance.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.valvarix.sykrdalyinsurance.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.valvarix.sykrdalyinsurance.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.valvarix.sykrdalyinsurance.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.valvarix.sykrdalyinsurance.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.valvarix.sykrdalyinsurance.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.valvarix.sykrdalyinsurance.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.valvarix.sykrdalyinsurance.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				// Resets savingName so no stale name can block startSaver or match a saver event.
				savingName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.valvarix.sykrdalyinsurance.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.valvarix.sykrdalyinsurance.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.valvarix.sykrdalyinsurance.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.valvarix.sykrdalyinsurance.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingName = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.valvarix.sykrdalyinsurance.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.valvarix.sykrdalyinsurance.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.valvarix.sykrdalyinsurance.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start intent must carry an action, because action.equals is called on it directly.
		String action = intent.getAction();

		// START and SET_ITEM only bring the service up; they change no state.
		if (action.equals("com.valvarix.sykrdalyinsurance.AudioCache.action.START")) {
		} else if (action.equals("com.valvarix.sykrdalyinsurance.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.valvarix.sykrdalyinsurance.extra.FILENAME");
			// A missing or empty filename falls back to the current map's name. If both are empty,
			// saveCache and startLoader return without doing anything.
			if ((filename == null || filename.length() == 0) && currentName != null && currentName.length() > 0) {
				filename = currentName;
			}

			// With ONLY_IF_CHANGED set, the save runs only when something changed after the start
			// of the last successful save.
			if (!intent.getBooleanExtra("com.valvarix.sykrdalyinsurance.extra.ONLY_IF_CHANGED", false) || hasPendingSave()) {
				saveCache(filename);
			}
		} else if (action.equals("com.valvarix.sykrdalyinsurance.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.valvarix.sykrdalyinsurance.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentName != null && currentName.length() > 0) {
				filename = currentName;
			}
			startLoader(filename);
		} else if (action.equals("com.valvarix.sykrdalyinsurance.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.valvarix.sykrdalyinsurance.AudioCache.action.DOWNLOAD")) {
			String uri = intent.getStringExtra("com.valvarix.sykrdalyinsurance.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.valvarix.sykrdalyinsurance.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.valvarix.sykrdalyinsurance.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.valvarix.sykrdalyinsurance.extra.AUTOPLAY_INTENT");
			enqueueDownload(uri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.valvarix.sykrdalyinsurance.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.valvarix.sykrdalyinsurance.extra.FROM_URI");
			delete(uri);
		}

		// If the system kills the service, it is not restarted until the next explicit start.
		return START_NOT_STICKY;
	}

	// Section: Foreground Service

	private void showForeground(Notification notification) {
		// Each call raises the count by one, while startForeground with the same id only replaces
		// the notification. Every call therefore needs a matching finishDownload.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	// Section: Saving and Loading

	public static void putCache(String filename, AudioCacheMap cache) {
		// An empty name is ignored. The table is created lazily and is static, so it outlives any
		// one service instance.
		if (filename == null || filename.length() <= 0) {
			return;
		}

		if (caches == null) {
			caches = new ConcurrentHashMap<String, AudioCacheMap>();
		}

		if (caches != null) {
			// ConcurrentHashMap cannot hold null values, so passing null removes the name instead
			// of storing it.
			if (cache != null) {
				caches.put(filename, cache);
			} else {
				caches.remove(filename);
			}
		}
	}

	public static AudioCacheMap getCache(String filename) {
		// Returns null for an empty name, an unknown name, or before any putCache call has run.
		if (filename != null && filename.length() > 0 && caches != null) {
			return caches.get(filename);
		}
		return null;
	}

	final void startLoader(String filename) {
		// A name already loading is skipped, so repeated LOAD_CACHE commands start only one load.
		if (filename == null || filename.length() <= 0
				|| filename.equals(loadingName)) {
			return;
		}

		Intent i = new Intent(this, AudioCacheLoader.class);
		i.putExtra("com.valvarix.sykrdalyinsurance.extra.FILENAME", filename);
		// loadingName is set before the loader starts, so the loader receiver accepts the result
		// when it arrives.
		loadingName = filename;
		startService(i);

		if (filename.equals(queuedName)) {
			queuedName = "";
		}
	}

	public final void startMergeLoad(String filename) {
		// The name must not be null. An empty name is a no-op.
		if (filename.length() <= 0) {
			return;
		}

		boolean notFound = false;
		if (filename.length() > 0) {
			SharedPreferences prefs = getSharedPreferences(NAME, MODE_PRIVATE);
			if (prefs != null) {
				notFound = prefs.getBoolean(MERGE_NOTFOUND_PREF_PREFIX + filename, false);
			}
		}

		// Names already marked as not found, and the current map itself, are not loaded.
		// MERGE_AND_DELETE routes the result to mergeAndDelete instead of switchCache.
		if (!notFound && !filename.equals(currentName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.valvarix.sykrdalyinsurance.extra.FILENAME", filename);
			intent.putExtra("com.valvarix.sykrdalyinsurance.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}

	private void saveCurrentIfChanged() {
		// Saves under currentName only when a change came after the start of the last successful
		// save. With an empty currentName, startSaver does nothing.
		if (hasPendingSave()) {
			saveCache(currentName);
		}
	}

	private void saveCache(String filename) {
		startSaver(filename, cache);
	}

	private void startSaver(String filename, AudioCacheMap cache) {
		// Needs a name and a map. A save already running for the same name is not started twice; a
		// save for a different name may run at the same time.
		if (filename == null || filename.length() <= 0
				|| cache == null) {
			return;
		}

		if (filename.equals(savingName)) {
			return;
		}

		Intent i = new Intent(this, AudioCacheSaver.class);
		// The map is published in the static table under filename, and only the name travels in
		// the intent.
		AudioCacheService.putCache(filename, cache);
		i.putExtra("com.valvarix.sykrdalyinsurance.extra.FILENAME", filename);
		savingName = filename;
		// Recorded now so a successful SAVED sets lastSaveTime to the start of this save, not its
		// end.
		saveStartTime = System.currentTimeMillis();

		// On Android O and later this uses startForegroundService, so AudioCacheSaver has to call
		// startForeground soon after it starts.
		android.support.v4.content.ContextCompat.startForegroundService(this, i);
	}

	/**
	 * Makes the map stored under filename current. If none is stored, a new map is registered
	 * under the name and a load is requested. With merge, the entries of the previous map are
	 * copied into the new one. The listeners move over, so events from the new map reach this
	 * service.
	 */
	private void switchCache(String filename, boolean merge) {
		AudioCacheMap newCache = AudioCacheService.getCache(filename);
		if (newCache == null) {
			AudioCacheMap previous = cache;
			// No map is stored under the name yet. A fresh map is registered right away and filled
			// by the load requested below. With merge, the previous map's entries are copied in
			// first.
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			if (merge && previous != null) {
				cache.mergeFrom(previous);
			}
			cache.statusListener = cacheStatusListener;
			AudioCacheService.putCache(filename, cache);
			startLoader(filename);
		} else {
			newCache.deleteListener = deleteListener;
			newCache.statusListener = cacheStatusListener;

			// The identity check keeps a map from being merged into itself when the stored map is
			// already current.
			if (merge && cache != null) {
				if (newCache != cache) {
					newCache.mergeFrom(cache);
				}
			}
			cache = newCache;
		}

		currentName = filename;
	}

	public final void selectCache(String filename) {
		// The name must not be null. An empty name is a no-op.
		if (filename.length() <= 0) {
			return;
		}

		if (cache != null) {
			if (filename.equals(currentName)) {
				return;
			}

			// No map has been named yet, so the new map takes over the current entries through a
			// merge rather than being saved separately.
			if (currentName == null || currentName.length() <= 0) {
				switchCache(filename, true);
				return;
			}

			// The outgoing map is stored under its own name and saved before the switch. The
			// switch below is then done without a merge, so the two maps' entries stay apart.
			AudioCacheService.putCache(currentName, cache);
			saveCache(currentName);
		}

		switchCache(filename, false);
	}

	private boolean mergeAndDelete(String filename) {
		// Returns false for an empty name, for the current map, and for a name with no stored map.
		// Only the true case changes state or deletes anything.
		if (filename == null || filename.length() <= 0) {
			return false;
		} else if (filename.equals(currentName)) {
			return false;
		}

		AudioCacheMap cache = AudioCacheService.getCache(filename);
		if (cache == null) {
			return false;
		}

		if (cache != null) {
			cache.deleteListener = deleteListener;
			cache.statusListener = cacheStatusListener;

			// The loaded map takes in the current entries and becomes current under currentName.
			// Example: current "a", merge load "b"; b's map gains a's entries, is stored as "a",
			// file b is deleted, and "notfound_b" is set.
			if (cache != this.cache && this.cache != null) {
				cache.mergeFrom(this.cache);
			}

			this.cache = cache;
			AudioCacheService.putCache(currentName, this.cache);
		}

		// getFileStreamPath resolves the name inside the app's private files directory, where the
		// saved map file lives under that name. The file is removed in the background.
		File existing = getFileStreamPath(filename);
		String existingPath = existing.getAbsolutePath();
		if (existing.exists()) {
			new FileDeleter(new FileDeleter.DeleteCallback() {
				@Override
				public void onComplete(boolean successful) {
					// the result is not used
				}
			}).execute(existingPath);
		}

		// The mark stops startMergeLoad from asking for this name again.
		markNotFound(AudioCacheService.this, filename);

		if (filename != null && filename.length() > 0 && caches != null) {
			caches.remove(filename);
		}

		return true;
	}

	private boolean hasPendingSave() {
		// Strictly greater, so a change in the same millisecond as the save start counts as saved.
		return lastChangeTime > lastSaveTime;
	}

	private void addPendingDownload(String uri) {
		if (pendingDownloads == null) {
			// The set is created lazily and dropped again by removePendingDownload once it is
			// empty.
			pendingDownloads = new android.support.v4.util.ArraySet<String>();
		}
		pendingDownloads.add(uri);
	}

	final boolean isPendingDownload(String uri) {
		return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
	}

	private void removePendingDownload(String uri) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(uri);
			if (pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}

	private void finishDownload() {
		// This pairs with showForeground. At zero the map is saved if it changed, and
		// stopForeground(true) also removes the download notification.
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveCurrentIfChanged();
			stopForeground(true);
		}
	}

	// Section: Download

	public final boolean download(String uri) {
		// Downloads without overwrite or autoplay. It returns what enqueueDownload returns.
		return enqueueDownload(uri, false, false, null);
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		// One builder is shared by every notification here, so values set by one caller stay for
		// the next build. For example, enqueueDownload clears the text but keeps a progress bar
		// left by an earlier PROGRESS event.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_DOWNLOAD_NOTIFICATION_CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	public final boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A uri already pending returns true without a second request and without raising the
		// count.
		if (isPendingDownload(uri)) {
			return true;
		}

		// Foreground starts and the count rises before the checks below. A path that starts no
		// download lowers it again.
		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
		showForeground(notification);


		// The return value is false for a missing map or an empty uri, and for no connection. It
		// is true for a uri already pending, a file already cached, or a download that was
		// started.
		if (cache == null || uri == null || uri.length() <= 0) {
			finishDownload();
			return false;
		}

		// Unless overwrite is set, a cached entry whose file still exists is reported as READY
		// with ALREADY_IN_CACHE and is not downloaded again. If the file is gone, the download
		// proceeds.
		if (!overwrite && cache.isCached(uri)) {
			String previousPath = cache.getPath(uri);
			if (new File(previousPath).exists()) {
				cache.setStatus(uri, CacheItem.CacheStatus.READY);
				broadcastAlreadyCached(uri, previousPath);
				finishDownload();
				return true;
			}
		}

		if (!ConnectionCheck.isAvailable()) {
			finishDownload();
			return false;
		}

		// QUEUED goes out as a STATUS_CHANGE and marks the map as changed.
		cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);

		// The cache directory may not exist yet. The temporary path is stored on the entry, and
		// the downloader is sent that stored value.
		new File(cache.getCacheDirectory()).mkdirs();
		String path = cache.generateTempPath(uri);
		cache.setPath(uri, path);

		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.valvarix.sykrdalyinsurance.extra.FROM_URI", uri);
		intent.putExtra("com.valvarix.sykrdalyinsurance.extra.TO_PATH", cache.getPath(uri));
		intent.putExtra("com.valvarix.sykrdalyinsurance.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.valvarix.sykrdalyinsurance.extra.AUTOPLAY", autoplay);
		// Lets the FileDownloader receiver tell whether the map that asked is still current when
		// the events come back.
		intent.putExtra("com.valvarix.sykrdalyinsurance.extra.AUDIO_CACHE_FILENAME", currentName);
		intent.putExtra("com.valvarix.sykrdalyinsurance.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null) {
			intent.putExtra("com.valvarix.sykrdalyinsurance.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		intent.putExtra("com.valvarix.sykrdalyinsurance.extra.OVERWRITE", false);

		ArrayList<String> badMimeTypes = new ArrayList<String>();
		badMimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.valvarix.sykrdalyinsurance.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);

		startService(intent);

		// The uri joins the pending set only after the request is sent. The count was already
		// raised by showForeground above.
		addPendingDownload(uri);

		return true;
	}

	public final void cancelDownload(String uri) {
		if (cache != null && uri != null && uri.length() > 0) {
			CacheItem.CacheStatus status = cache.getStatus(uri);
			// Only a queued or running download can be cancelled. The CANCELLED event that comes
			// back closes it through the FileDownloader receiver.
			if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
				Intent intent = new Intent("com.valvarix.sykrdalyinsurance.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.valvarix.sykrdalyinsurance.extra.FROM_URI", uri);
				intent.putExtra("com.valvarix.sykrdalyinsurance.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.valvarix.sykrdalyinsurance.extra.AUDIO_CACHE_FILENAME", currentName);
				startService(intent);
			}
		}
	}

	public final boolean delete(final String uri) {

		// Returns false for a missing map, an empty uri, no connection, or an entry that is not
		// cached. Otherwise it returns true, even when the path is empty or the file is still
		// being removed.
		if (cache == null || uri == null || uri.length() <= 0) {
			return false;
		}

		if (!ConnectionCheck.isAvailable()) {
			return false;
		}

		if (!cache.isCached(uri)) {
			return false;
		}

		final String path = cache.getPath(uri);
		if (path != null && path.length() > 0) {
			if (new File(path).exists()) {
				// The file is removed in the background. The entry changes only in the callback,
				// and only on success.
				new FileDeleter(new FileDeleter.DeleteCallback() {
					@Override
					public void onComplete(boolean successful) {
						if (successful) {
							cache.setMergeFlag(uri, false);
							cache.setStatus(uri, CacheItem.CacheStatus.READY);
							broadcastDeleted(uri, path);
						} else {
							String deleteErrorMessage = getString(R.string.unable_to_delete_file, path);
							broadcastErrorMessage(uri, deleteErrorMessage);
						}
					}
				}).execute(path);
			} else {
				// The file is already gone, so the entry is reset at once and no DELETED broadcast
				// is sent.
				cache.setMergeFlag(uri, false);
				cache.setStatus(uri, CacheItem.CacheStatus.READY);
			}
		}

		return true;
	}

	// Section: Map Accessors

	public final String getCacheDirectory() {
		// The accessors below fall back to "", false or CacheItem.empty() when no map is present,
		// as happens after onDestroy.
		if (cache != null) {
			return cache.getCacheDirectory();
		}
		return "";
	}

	public final CacheItem getItem(String uri) {
		if (cache != null) {
			return cache.getItem(uri);
		}
		return CacheItem.empty();
	}

	public final boolean hasEntry(String uri) {
		if (cache != null) {
			return cache.hasEntry(uri);
		}
		return false;
	}

	public final boolean isCached(String uri) {
		if (cache != null) {
			return cache.isCached(uri);
		}
		return false;
	}

	public final void setMergeFlag(String uri, boolean merge) {
		if (cache != null) {
			cache.setMergeFlag(uri, merge);
		}
	}

	public final void setProgress(String uri, int progress) {
		if (cache != null) {
			cache.setProgress(uri, progress);
		}
	}

	public final void setStatus(String uri, CacheItem.CacheStatus status) {
		if (cache != null) {
			cache.setStatus(uri, status);
		}
	}

	public final void setProgressStatus(String uri, int progress, CacheItem.CacheStatus status) {
		if (cache != null) {
			cache.setProgressStatus(uri, progress, status);
		}
	}

	public final String getPath(String uri) {
		if (cache != null) {
			return cache.getPath(uri);
		}
		return "";
	}

	public final String getTempPath(String uri) {
		if (cache != null) {
			return cache.getTempPath(uri);
		}
		return "";
	}

	// Section: onDestroy

	@Override
	public void onDestroy() {
		// Receivers are removed before the final save. The result of that save is therefore not
		// handled by this instance.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// savingName was just cleared, so startSaver cannot skip this save as a duplicate.
		saveCurrentIfChanged();

		// A map may stay in the static table after this. Clearing its listeners stops it from
		// calling back into this dead service.
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	// Section: IBinder

	@Override
	public IBinder onBind(Intent intent) {
		// Bound callers reach the public methods through ServiceBinder.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true means later binds get onRebind instead of onBind.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	// Section: Broadcasts

	final void broadcastDownloaded(String uri, String path) {
		// Every broadcast below is local to the app and carries CATEGORY_DEFAULT. Result events
		// use FROM_URI and TO_PATH; map events use FILENAME.
		Intent intent = new Intent();
		intent.setAction("com.valvarix.sykrdalyinsurance.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valvarix.sykrdalyinsurance.extra.FROM_URI", uri);
		intent.putExtra("com.valvarix.sykrdalyinsurance.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.valvarix.sykrdalyinsurance.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valvarix.sykrdalyinsurance.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.valvarix.sykrdalyinsurance.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valvarix.sykrdalyinsurance.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloading(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.valvarix.sykrdalyinsurance.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valvarix.sykrdalyinsurance.extra.FROM_URI", uri);
		intent.putExtra("com.valvarix.sykrdalyinsurance.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyCached(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.valvarix.sykrdalyinsurance.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valvarix.sykrdalyinsurance.extra.FROM_URI", uri);
		intent.putExtra("com.valvarix.sykrdalyinsurance.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastStatusChanged(String uri, CacheItem.CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.valvarix.sykrdalyinsurance.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status must not be null, because name() is called on it.
		intent.putExtra("com.valvarix.sykrdalyinsurance.extra.STATUS", status.name());
		intent.putExtra("com.valvarix.sykrdalyinsurance.extra.FILE", uri);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.valvarix.sykrdalyinsurance.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valvarix.sykrdalyinsurance.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.valvarix.sykrdalyinsurance.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valvarix.sykrdalyinsurance.extra.FROM_URI", uri);
		intent.putExtra("com.valvarix.sykrdalyinsurance.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.valvarix.sykrdalyinsurance.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// FILE is empty and there is no message, so receivers cannot tell which file failed.
		intent.putExtra("com.valvarix.sykrdalyinsurance.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String uri, String message) {
		Intent intent = new Intent();
		intent.setAction("com.valvarix.sykrdalyinsurance.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valvarix.sykrdalyinsurance.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.valvarix.sykrdalyinsurance.extra.FILE", uri);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends a download result to AudioCacheUpdater for a map file that is not current. Nothing is
	 * sent when any of the three values is empty; a pending download then ends here. The
	 * downloader's extras are copied first, then the name, key and path are set over them.
	 */
	private void updateDownloaded(String cacheFilename, String uri, String path, Intent downloaderIntent) {
		if (cacheFilename == null || cacheFilename.isEmpty()
				|| uri == null || uri.isEmpty()
				|| path == null || path.isEmpty()) {
			// No map file to record it in: the download ends here.
			if (isPendingDownload(uri)) {
				removePendingDownload(uri);
				finishDownload();
			}
			return;
		}

		Intent updateIntent = new Intent("com.valvarix.sykrdalyinsurance.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
		if (downloaderIntent != null) {
			// Values copied from the downloader's extras, such as AUTOPLAY, go to
			// AudioCacheUpdater unchanged.
			updateIntent.putExtras(downloaderIntent.getExtras());
		}
		updateIntent.putExtra("com.valvarix.sykrdalyinsurance.extra.AUDIO_CACHE_FILENAME", cacheFilename);
		updateIntent.putExtra("com.valvarix.sykrdalyinsurance.extra.KEY", uri);
		updateIntent.putExtra("com.valvarix.sykrdalyinsurance.extra.PATH", path);
		// On Android O and later this uses startForegroundService, so AudioCacheUpdater has to
		// call startForeground soon after it starts.
		android.support.v4.content.ContextCompat.startForegroundService(this, updateIntent);
	}

	// Section: Preferences

	private static final String NAME = "AudioCacheService";
	/**
	 * Preference key prefix for maps whose file was not found, for example "notfound_maps2".
	 */
	private static final String MERGE_NOTFOUND_PREF_PREFIX = "notfound_";
	/**
	 * Static table shared by all instances and created by putCache. It is read from other
	 * services' threads, so putCache stores into a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> caches;

	private static void markNotFound(Context context, String filename) {
		// An empty name is ignored. apply writes the mark asynchronously, but later reads in this
		// process see it at once.
		if (filename == null || filename.length() <= 0) {
			return;
		}

		SharedPreferences prefs = context.getSharedPreferences(NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String key = MERGE_NOTFOUND_PREF_PREFIX + filename;
				editor.putBoolean(key, true);
				editor.apply();
			}
		}
	}

	// Section: Utils

	private static String baseName(String path) {
		if (path == null) { return ""; }
		// Uses the text after the last '/', or after the last '\\' only when the path has no '/'.
		// For example, "dir/a.mp3" gives "a.mp3", and "a.mp3" comes back unchanged.
		int slash = path.lastIndexOf('/');
		if (slash < 0) { slash = path.lastIndexOf('\\'); }
		if (slash >= 0) {
			return path.substring(slash + 1);
		} else {
			return path;
		}
	}

}
