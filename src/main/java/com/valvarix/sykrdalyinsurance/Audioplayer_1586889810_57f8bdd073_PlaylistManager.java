/*
 * Runs playlist work on an IntentService worker thread: a LOAD intent reads a cached playlist file
 * and accepts it only if it is young enough, an EXPAND intent builds a larger playlist from four
 * string-array resources, and a SAVE intent writes the current playlist to a file. The accepted or
 * expanded playlist is kept in a static field shared by all instances, so EXPAND and SAVE act on
 * whatever an earlier LOAD, EXPAND or setCurrentPlaylist left there. Each action records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, which the static
 * isLoading, isExpanding and isBusy helpers read back without a service instance. Outcomes go out
 * as local broadcasts carrying the filename, playlist id or status name. A CANCEL intent is
 * handled on the main thread in onStartCommand, which marks the loader and expander as cancelled
 * so the worker reports a cancellation.
 */
package com.valvarix.sykrdalyinsurance;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1586889810_57f8bdd073_PlaylistManager extends IntentService {
  //*** Constants
  private static final String ACTION_PREFIX = 
      "com.valvarix.sykrdalyinsurance.Audioplayer_1586889810_57f8bdd073.PlaylistManager."; //$NON-NLS-1$
  
  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; //$NON-NLS-1$
  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; //$NON-NLS-1$
  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; //$NON-NLS-1$
  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; //$NON-NLS-1$
  
  /**
   * 24 * 3600 is computed as an int (86400), and multiplying by 1000L widens it to a long, giving
   * 86,400,000 ms, one day.
   */
  public static final long DEFAULT_PLAYLIST_EXPIRY_MILLISECS = 24 * 3600 * 1000L;
  
  //*** Static Fields
  //***** These are required to pass in the Intents
  private static final String EXTRA_PREFIX = 
      "com.valvarix.sykrdalyinsurance.PlaylistManager."; //$NON-NLS-1$
  
  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME"; //$NON-NLS-1$
  public static final String EXTRA_MAX_AGE_MILLISECS = 
      EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
  
  public static final String EXTRA_FILES_RES_ID = 
      EXTRA_PREFIX + "extra.FILES_RES_ID"; //$NON-NLS-1$
  public static final String EXTRA_TITLES_RES_ID = 
      EXTRA_PREFIX + "extra.TITLES_RES_ID"; //$NON-NLS-1$
  public static final String EXTRA_DESCRIPTIONS_RES_ID = 
      EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
  public static final String EXTRA_TRACK_TYPES_RES_ID = 
      EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
  public static final String EXTRA_SAVE_AFTER_EXPANDING = 
      EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
  
  //***** These are passed out in Broadcasts.
  private static final String ACTION_BROADCAST_PREFIX = 
      ACTION_PREFIX + "broadcast."; //$NON-NLS-1$
  
  public static final String ACTION_PLAYLIST_LOADED = 
      ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED"; //$NON-NLS-1$
  public static final String ACTION_PLAYLIST_NOT_LOADED = 
      ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
  public static final String ACTION_PLAYLIST_EXPANDED = 
      ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED"; //$NON-NLS-1$
  public static final String ACTION_PLAYLIST_SAVED = 
      ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED"; //$NON-NLS-1$
  public static final String ACTION_ERROR = 
      ACTION_BROADCAST_PREFIX + "ERROR"; //$NON-NLS-1$
  
  public static final String EXTRA_STATUS = 
      EXTRA_PREFIX + "extra.STATUS"; //$NON-NLS-1$
  public static final String EXTRA_PLAYLIST_ID = 
      EXTRA_PREFIX + "extra.PLAYLIST_ID"; //$NON-NLS-1$
  
  private static final String SP_FILENAME = 
      "com.valvarix.sykrdalyinsurance.Audioplayer_1586889810_57f8bdd073.PlaylistManager"; //$NON-NLS-1$
  
  //*** Static Field Accessors/Mutators
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }
  
  //***** Use Android's LocalBroadcastManager
  private LocalBroadcastManager broadcaster;
  
  //*** Instance Fields
  private volatile PlaylistStatus status = 
      PlaylistStatus.UNKNOWN;
  /**
   * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
   * hence volatile; it holds the most recent reader or writer, so a save replaces the loader used
   * by a load.
   */
  private volatile Playlist.PlaylistFile loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set from the main thread on CANCEL and checked by the worker; nothing in this class sets it
   * back to false.
   */
  private volatile boolean cancelled;
  
  public Audioplayer_1586889810_57f8bdd073_PlaylistManager() {
    super("Audioplayer_1586889810_57f8bdd073_PlaylistManager"); //$NON-NLS-1$
  }
  
  //*** Overridden Methods
  //***** Service Methods
  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader that is saving is left alone so an interrupted write is not flagged as cancelled;
    // otherwise an unfinished read or write is marked CANCELLED.
    if ((status != PlaylistStatus.SAVING) && (loader != null)) {
      if (loader.isLoading() || loader.isSaving()) {
        loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
      }
    }
    
    if (expander != null) {
      if (expander.isPending() || expander.isExpanding()) {
        expander.cancel();
      }
    }
    
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs before the intent is queued, so a cancel takes effect while another intent is
    // still being handled; the CANCEL intent itself is still passed on and reaches onHandleIntent,
    // which ignores it.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      
      stopSelf();
    }
    
    return super.onStartCommand(intent, flags, startId);
  }

  //***** IntentService Methods
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      Resources res = null;
      int filesResId = 0;
      int titlesResId = 0;
      int descriptionsResId = 0;
      int trackTypesResId = 0;
      Playlist expandedPlaylist = null;
      Playlist playlist = null;
      String filename = null;
      String playlistId;
      Intent broadcastIntent;
      long maxAgeCutoff;
      boolean saveAfterExpanding;
      String action = intent.getAction();
      
      //*** Check the action type
      if (ACTION_LOAD.equals(action)) {
        //******** Load the XML and parse out the playlist data
        //*** Update the current status to loading
        setStatus(PlaylistStatus.LOADING);

        //*** Read the intent parameters
        filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing extra falls back to one day; a value of zero or less switches the age check in
        // loadPlaylist off, as createLoadIntent does.
        maxAgeCutoff = 
            intent.getLongExtra(
                EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_EXPIRY_MILLISECS);
        
        //*** Load the XML and return the playlist (if it is found and is not
        //*** too old
        if ((filename != null) && !("".equals(filename))) { //$NON-NLS-1$
          playlist = loadPlaylist(filename, maxAgeCutoff);
          
          // A cancel can arrive while loadPlaylist is running, so cancellation is checked after
          // the read and is reported instead of a result even when a playlist was returned.
          if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && 
              ((expander == null) || (!expander.isCancelled()))) {
            if (playlist != null) {
              broadcastIntent = new Intent();
              broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before the broadcast so a receiver that calls getCurrentPlaylist gets this
              // playlist.
              loadedPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(broadcastIntent);
            } else {
              broadcastIntent = new Intent();
              broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // A null playlist here means STALE, NOT_FOUND or ERROR_LOADING, or a cancelled read
              // that left the LOADING status, so receivers can tell the cases apart from the
              // status name.
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcaster.sendBroadcast(broadcastIntent);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            // setStatus must run first because broadcastError copies the current status field into
            // the intent.
            broadcastError(filename, null);
          }
        } else {
          //*** The filename parameter is blank, so set the status to error.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        //******** Expand the current playlist using the resource arrays
        //*** Update the current status to expanding
        setStatus(PlaylistStatus.EXPANDING);

        // EXPAND has no playlist of its own; it works on the static playlist left by a previous
        // LOAD, EXPAND or setCurrentPlaylist.
        playlist = Audioplayer_1586889810_57f8bdd073_PlaylistManager.getCurrentPlaylist ();
        
        if (playlist != null) {
          playlistId = playlist.id;
        
          //*** Get the resource Ids required by the expander and its
          //*** importer to set them up properly
          filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          
          filename = intent.getStringExtra(EXTRA_FILENAME);
          saveAfterExpanding = false;
          // A null filename still passes this test, so the save flag is read, and savePlaylist
          // then rejects the null name with ERROR_SAVING.
          if (!"".equals(filename)) { //$NON-NLS-1$
            saveAfterExpanding = 
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }
          
          //*** Load the resources into the expander and expand the playlist
          //*** Only expand if not cancelled
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            expandedPlaylist = null;
            return;
          } else if (playlist != null) {
            res = getResources();
            if (res != null) {
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (expander != null) {
                String[] filesResArray = res.getStringArray(filesResId);
                String[] titlesResArray = res.getStringArray(titlesResId);
                String[] descriptionsResArray = 
                    res.getStringArray(descriptionsResId);
                String[] trackTypesResArray = 
                    res.getStringArray(trackTypesResId);

                // Copies the current playlist's folder, prefix, suffix and extension to the
                // expander so they carry into the expanded playlist.
                expander.folder = playlist.folder;
                expander.prefix = playlist.prefix;
                expander.suffix = playlist.suffix;
                expander.extension = playlist.extension;

                expandedPlaylist = 
                    expander.expand(
                        filesResArray, titlesResArray, descriptionsResArray, trackTypesResArray).build();
              }
            } else {
              expandedPlaylist = null;
            }
          }
          
          // The expander is checked before the result because a CANCEL may have cancelled it
          // during expand, in which case any built playlist is discarded.
          if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told before the broadcast is sent and before the optional save.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            
            if (expandedPlaylist != null) {
              broadcastIntent = new Intent();
              broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the loaded one, so a later SAVE or EXPAND works on
              // the expanded version.
              loadedPlaylist = expandedPlaylist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }
            
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            //*** Playlist not expanded - so error
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          //*** No current playlist to expand
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        filename = intent.getStringExtra(EXTRA_FILENAME);
      
        // With no current playlist, savePlaylist reports ERROR_SAVING rather than writing
        // anything.
        playlist = Audioplayer_1586889810_57f8bdd073_PlaylistManager.getCurrentPlaylist ();
        
        savePlaylist(playlist, filename);
      }  else if (ACTION_CANCEL.equals(action)) {
        //*** Cancelling is handled in onStartCommand
      }
    }
  }
  
  //*** Instance Methods
  static void setCurrentPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }
  
  static Playlist getCurrentPlaylist() {
    return loadedPlaylist;
  }
  
  /**
   * Returns the playlist only when the read succeeded and its age passes the cutoff; every other
   * outcome returns null and leaves the reason in the status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeCutoff) {
    Playlist playlist = null;
    long currentTime;
    long modificationTime;
    long age;
    
    loader = new Playlist.PlaylistFile();
    if (loader != null) {
      try {
        // The time is taken before the read so the time spent reading does not count towards the
        // file's age.
        currentTime = System.currentTimeMillis();
        loader.read(this, filename);
        // A cancelled read returns null and leaves the status as it was; a failed one sets
        // ERROR_LOADING.
        if (!loader.isCancelled()) {
          if (!loader.hasFailed()) {
            modificationTime = loader.lastModified;
            age = currentTime - modificationTime;
            // Example with the default cutoff: now 100,000,000 and lastModified 10,000,000 give an
            // age of 90,000,000, above 86,400,000, so the result is STALE and null; a negative
            // age, from a modification time in the future, is also STALE.
            if ((maxAgeCutoff > 0) && ((age < 0) || (age > maxAgeCutoff))) {
              //*** Need to refresh the playlist
              setStatus(PlaylistStatus.STALE);
            } else {
              //*** Can use the cached playlist
              playlist = loader.getPlaylist(this);
              setStatus(PlaylistStatus.FRESH);
              // AudioService gets the cached playlist before the LOADED broadcast goes out from
              // onHandleIntent.
              AudioService.onPlaylistLoaded(playlist);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        }
      } catch (FileNotFoundException e) {
        // Caught before IOException so a missing file reports NOT_FOUND rather than a general load
        // error.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }  
    }
    
    return playlist;
  }
  
  /**
   * Success returns early after broadcasting PLAYLIST_SAVED; a null playlist, a null or empty
   * filename, or an IOException from write all fall through to ERROR_SAVING and an error
   * broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      // SAVING is set before the write so onDestroy leaves this loader alone.
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistFile(playlist);
      if (loader == null) {
        return;
      } else {
        try {
          loader.write(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Keeps the in-memory status, which goes into broadcasts, and the stored status, which the
   * static helpers read, in step.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus("STATUS", status);
  }
  
  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = 
        getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        
        // commit writes synchronously on the worker thread, so the stored status is current before
        // the next step runs.
        editor.commit();
      }
    }
  }
  
  //*** Static Utility Methods
  static PlaylistStatus readStatus(ContextWrapper c) {
    // Falls back to UNKNOWN when no status has been stored yet; the stored text is turned back
    // into the enum by name.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    SharedPreferences prefs = 
        c.getSharedPreferences(SP_FILENAME, Context.MODE_PRIVATE);
    
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        status = 
            PlaylistStatus.valueOf(
                prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    
    return status;
  }
  
  static boolean isExpanding(ContextWrapper c) {
    return (readStatus(c) == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoading(ContextWrapper c) {
    PlaylistStatus status = readStatus(c);
    // EXPANDING counts as loading as well as busy.
    return ((status == PlaylistStatus.LOADING) || 
            (status == PlaylistStatus.EXPANDING));
  }
  
  static boolean isBusy(ContextWrapper c) {
    PlaylistStatus status = readStatus(c);
    return ((status == PlaylistStatus.SAVING) || 
            (status == PlaylistStatus.EXPANDING));
  }
  
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = 
        new Intent(ACTION_LOAD, null, context, 
                   Audioplayer_1586889810_57f8bdd073_PlaylistManager.class);
    
    intent.putExtra(EXTRA_FILENAME, filename);
    // A maximum age of zero turns off the staleness check, so any readable file is accepted
    // however old it is.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    
    return intent;
  }
  
  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    
    intent.setAction(ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    
    // LocalBroadcastManager delivers only to receivers registered within this app's process.
    broadcaster.sendBroadcast(intent);
  }
  
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status name lets receivers tell which failure or cancellation happened; filename and
    // playlist id are added only when the caller has them.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    
    broadcaster.sendBroadcast(intent);
  }

	/**
	 * Static, so it lives beyond a single service instance and is shared by every intent this
	 * service handles.
	 */
	static private Playlist loadedPlaylist;
}
