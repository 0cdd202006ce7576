/*
 * Tests the three playlist manager services by calling onHandleIntent directly on the test thread,
 * one intent after another, and catching their local broadcasts. Each test first registers a
 * receiver for the service's action prefix. Then handle runs the intents, idles the main looper
 * and returns each broadcast as an "ACTION STATUS" string. Playlist state is shared through static
 * playlist accessors and through a status kept in SharedPreferences; the tests set these before
 * intents and read them afterwards.
 */
package com.valvarix.sykrdalyinsurance;

import static com.valvarix.sykrdalyinsurance.Audioplayer_1586889810_57f8bdd073_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by every receiver that listen registers; handle clears it first, so each call returns
     * only the broadcasts of its own intents.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    /** Catches the broadcasts of the service whose action prefix is given. */
    private void listen(String actionPrefix) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            // Each action name is the prefix, then "broadcast.", then the event name. The filter
            // also carries the default category so that broadcasts including that category still
            // match.
            filter.addAction(actionPrefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Handles the intents in order, as the worker thread would, and returns "ACTION STATUS" of each broadcast. */
    private List<String> handle(android.app.IntentService service, Intent... intents) {
        broadcasts.clear();
        for (Intent intent : intents) {
            // onHandleIntent is protected in IntentService, so each concrete type is cast to reach
            // its own method from this package. Any service of neither of the first two types is
            // cast to the third manager.
            if (service instanceof Audioplayer_1586889810_57f8bdd073_PlaylistManager) {
                ((Audioplayer_1586889810_57f8bdd073_PlaylistManager) service).onHandleIntent(intent);
            } else if (service instanceof Audioplayer_Module_PlaylistManager) {
                ((Audioplayer_Module_PlaylistManager) service).onHandleIntent(intent);
            } else {
                ((Audioplayer_1586843339_42e132e13f_PlaylistManager) service).onHandleIntent(intent);
            }
        }
        // LocalBroadcastManager hands sendBroadcast deliveries to the main looper, so idling it is
        // what fills broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> seen = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            String action = broadcast.getAction();
            String status = broadcast.getStringExtra(EXTRA_STATUS);
            // Keeps the text after the last dot of the action and appends the status extra when it
            // is present; for example, an action ending in "broadcast.ERROR" with status
            // ERROR_LOADING becomes "ERROR ERROR_LOADING".
            seen.add(action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
        }
        return seen;
    }

    private Audioplayer_1586889810_57f8bdd073_PlaylistManager manager() {
        listen(getActionPrefix());
        return Robolectric.buildService(Audioplayer_1586889810_57f8bdd073_PlaylistManager.class).create().get();
    }

    private static Playlist basePlaylist() {
        Playlist playlist = new Playlist("main", "Main");
        // Expand joins folder, prefix, each file entry, suffix and extension, so with the bundled
        // files the second item becomes /music/track02_en.mp3.
        playlist.folder = "/music/";
        playlist.prefix = "track";
        playlist.suffix = "_en";
        playlist.extension = ".mp3";
        return playlist;
    }

    private Intent expandIntent(String filename) {
        return new Intent(ACTION_EXPAND)
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    @Test
    public void loadOfMissingFileOrEmptyName() {
        Audioplayer_1586889810_57f8bdd073_PlaylistManager service = manager();

        // A missing file is reported as not loaded with NOT_FOUND, while an empty filename is
        // reported as an error and leaves ERROR_LOADING as the stored status.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(service, createLoadIntent(app, "missing.xml")));
        assertEquals(List.of("ERROR ERROR_LOADING"), handle(service, createLoadIntent(app, "")));
        assertEquals(PlaylistStatus.ERROR_LOADING, readStatus(app));
    }

    @Test
    public void saveThenLoadGivesSameItemsUntilStale() {
        Audioplayer_1586889810_57f8bdd073_PlaylistManager service = manager();
        Playlist saved = basePlaylist();
        saved.items.add(new AudioItem("One", "/music/one.mp3", "First", "narration"));
        setCurrentPlaylist(saved);

        assertEquals(List.of("PLAYLIST_SAVED"), handle(service, new Intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "list.xml")));
        // Clearing the current playlist means the asserted values can only come from the file the
        // load reads.
        setCurrentPlaylist(null);
        assertEquals(List.of("PLAYLIST_LOADED"), handle(service, createLoadIntent(app, "list.xml")));
        assertEquals(PlaylistStatus.FRESH, readStatus(app));
        Playlist loaded = getCurrentPlaylist();
        assertEquals("Main", loaded.name);
        assertEquals(".mp3", loaded.extension);
        assertEquals(1, loaded.items.size());
        assertEquals("One", loaded.items.get(0).title);
        assertEquals("/music/one.mp3", loaded.items.get(0).file);

        File file = app.getFileStreamPath("list.xml");
        // Backdating the file by twice the default expiry, then passing that expiry as the maximum
        // age, makes the load report STALE: an age of 2E against a limit of E.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * DEFAULT_PLAYLIST_EXPIRY_MILLISECS));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), handle(service,
                createLoadIntent(app, "list.xml").putExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_EXPIRY_MILLISECS)));
    }

    @Test
    public void expandBuildsFilesAndSavesOrFailsWithoutPlaylist() {
        Audioplayer_1586889810_57f8bdd073_PlaylistManager service = manager();
        setCurrentPlaylist(basePlaylist());

        // With save-after-expanding set, one expand intent broadcasts expanded and then saved, and
        // builds three items, one per resource entry.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(service, expandIntent("expanded.xml")));
        Playlist expanded = getCurrentPlaylist();
        assertEquals(3, expanded.items.size());
        assertEquals("/music/track02_en.mp3", expanded.items.get(1).file);
        assertEquals(app.getResources().getStringArray(R.array.playlist_titles)[1], expanded.items.get(1).title);
        assertTrue(app.getFileStreamPath("expanded.xml").exists());

        setCurrentPlaylist(null);
        // Expanding needs a current playlist to fill; with none set it reports ERROR_EXPANDING.
        assertEquals(List.of("ERROR ERROR_EXPANDING"), handle(service, expandIntent("expanded.xml")));
    }

    @Test
    public void cancelWhileIdleCancelsTheNextLoadAndExpand() {
        Audioplayer_1586889810_57f8bdd073_PlaylistManager service = manager();
        // The cancel goes through onStartCommand, as a started intent would, rather than through
        // onHandleIntent. The asserts below show that it affects both the next load and the expand
        // after it, leaving CANCELLED_EXPANDING stored.
        service.onStartCommand(new Intent(ACTION_CANCEL), 0, 1);

        assertEquals(List.of("ERROR CANCELLED_LOADING"), handle(service, createLoadIntent(app, "missing.xml")));
        setCurrentPlaylist(basePlaylist());
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), handle(service, expandIntent("expanded.xml")));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(app));
    }

    @Test
    public void helpersFollowStoredStatus() {
        // The status is kept in this preferences file under the key STATUS as an enum name, and
        // with nothing stored it reads as UNKNOWN.
        android.content.SharedPreferences prefs = app.getSharedPreferences(
                "com.valvarix.sykrdalyinsurance.Audioplayer_1586889810_57f8bdd073.PlaylistManager", Context.MODE_PRIVATE);
        assertEquals(PlaylistStatus.UNKNOWN, readStatus(app));

        prefs.edit().putString("STATUS", "EXPANDING").commit();
        // Per these asserts, EXPANDING counts as loading and busy, LOADING counts as loading but
        // not busy, and SAVING counts as busy but not loading.
        assertTrue(isExpanding(app) && isLoading(app) && isBusy(app));
        prefs.edit().putString("STATUS", "LOADING").commit();
        assertTrue(isLoading(app));
        assertFalse(isExpanding(app) || isBusy(app));
        prefs.edit().putString("STATUS", "SAVING").commit();
        assertTrue(isBusy(app));
        assertFalse(isLoading(app));
    }

    @Test
    public void moduleManagerSavesAndLoads() {
        listen(Audioplayer_Module_PlaylistManager.getActionPrefix());
        Audioplayer_Module_PlaylistManager service = Robolectric.buildService(Audioplayer_Module_PlaylistManager.class).create().get();
        Playlist saved = basePlaylist();
        saved.items.add(new AudioItem("One", "/music/one.mp3", null, null));
        Audioplayer_Module_PlaylistManager.setCurrentPlaylist(saved);

        // The filename extra key is spelled out in full and must match the key the module manager
        // reads.
        Intent save = new Intent(Audioplayer_Module_PlaylistManager.getActionPrefix() + "action.SAVE")
                .putExtra("com.example.app.PlaylistManager.extra.FILENAME", "module.xml");
        // Save and load run back to back in a single handle call, so their broadcasts arrive in
        // that order.
        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED"),
                handle(service, save, Audioplayer_Module_PlaylistManager.createLoadIntent(app, "module.xml")));
        assertEquals("One", Audioplayer_Module_PlaylistManager.getCurrentPlaylist().items.get(0).title);
    }

    @Test
    public void thirdManagerExpandsSavesAndLoads() {
        String prefix = Audioplayer_1586843339_42e132e13f_PlaylistManager.getActionPrefix();
        listen(prefix);
        Audioplayer_1586843339_42e132e13f_PlaylistManager service =
                Robolectric.buildService(Audioplayer_1586843339_42e132e13f_PlaylistManager.class).create().get();
        // This manager's static accessors are setLoadedPlaylist, getLoadedPlaylist and getStatus,
        // not the current-playlist and readStatus names used above.
        Audioplayer_1586843339_42e132e13f_PlaylistManager.setLoadedPlaylist(basePlaylist());
        // Its extras are keyed under this fixed namespace rather than the action prefix, so each
        // key is built from it here.
        String extra = "com.valvarix.sykrdalyinsurance.PlaylistManager.extra.";
        Intent expand = new Intent(prefix + "action.EXPAND")
                .putExtra(extra + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(extra + "FILENAME", "third.xml")
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true);

        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(service, expand));
        Audioplayer_1586843339_42e132e13f_PlaylistManager.setLoadedPlaylist(null);
        assertEquals(List.of("PLAYLIST_LOADED"),
                handle(service, Audioplayer_1586843339_42e132e13f_PlaylistManager.createLoadIntent(app, "third.xml")));
        Playlist loaded = Audioplayer_1586843339_42e132e13f_PlaylistManager.getLoadedPlaylist();
        assertEquals("Main", loaded.name);
        // The third item's file shows that the expanded paths survive the save and the load.
        assertEquals("/music/track03_en.mp3", loaded.items.get(2).file);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1586843339_42e132e13f_PlaylistManager.getStatus(app));
    }
}
