/*
 * Drives the player activity end to end under Robolectric, with a ServiceRunner delivering the
 * service starts the activity requests so the playlist services actually run. The static helpers
 * read the screen by position: the content root's first child is a container whose child 0 is the
 * heading TextView and whose child 1 is the track RecyclerView, and each row of that list is a
 * TextView holding a title. Tests wait through ServiceRunner.await, which re-runs started services
 * until a condition holds, then check titles, the info dialog, the stored status and the error
 * views. PlayerStart reuses these helpers.
 */
package com.valvarix.sykrdalyinsurance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each test instance gets its own runner, and tearDown destroys every service the runner holds
     * so that their broadcast receivers do not carry over into the next test.
     */
    private final ServiceRunner services = new ServiceRunner();

    @After
    public void tearDown() {
        services.destroyAll();
    }

    static ViewGroup screen(Audioplayer_1586889810_57f8bdd073 activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static String heading(Audioplayer_1586889810_57f8bdd073 activity) {
        return ((TextView) screen(activity).getChildAt(0)).getText().toString();
    }

    static RecyclerView trackList(Audioplayer_1586889810_57f8bdd073 activity) {
        return (RecyclerView) screen(activity).getChildAt(1);
    }

    static List<String> titles(Audioplayer_1586889810_57f8bdd073 activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < trackList(activity).getChildCount(); i++) {
            titles.add(((TextView) trackList(activity).getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /** Starts the player and runs its services until it lists the playlist. */
    static Audioplayer_1586889810_57f8bdd073 startListed(ServiceRunner services) throws InterruptedException {
        Audioplayer_1586889810_57f8bdd073 activity = Robolectric.buildActivity(Audioplayer_1586889810_57f8bdd073.class).setup().get();
        // The playlist resources here hold three titles, so exactly three bound rows means the
        // load or expand has finished and the adapter has filled the list.
        services.await(() -> titles(activity).size() == 3, "a listed playlist");
        return activity;
    }

    /** Taps a track and waits for its dialog 2 to show. */
    static AlertDialog tapForInfo(ServiceRunner services, Audioplayer_1586889810_57f8bdd073 activity, int track) throws InterruptedException {
        // The dialog already latest is captured so the wait ignores it, and ProgressDialog is
        // excluded because it is an AlertDialog subclass and would otherwise satisfy the check.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        trackList(activity).getChildAt(track).performClick();
        services.await(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != before && !(latest instanceof ProgressDialog) && latest.isShowing();
        }, "dialog 2");
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String trackPath(int track) {
        // Builds paths such as <music dir>/track01_en.mp3. Track numbers here start at 1 while
        // list positions start at 0, so tapping position 0 reads trackPath(1).
        return app.getExternalFilesDir(Environment.DIRECTORY_MUSIC) + "/track0" + track + "_en.mp3";
    }

    private static String message(AlertDialog dialog) {
        return Shadows.shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void firstStartListsExpandedPlaylistAndSavesItNextStartListsSaved() throws Exception {
        Audioplayer_1586889810_57f8bdd073 first = startListed(services);
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles)), titles(first));
        assertEquals(app.getString(R.string.playlist_name), heading(first));
        // The save follows the listing, so the test waits for SAVED before checking that the
        // playlist file exists.
        services.await(() -> Audioplayer_1586889810_57f8bdd073_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED, "a save");
        assertTrue(app.getFileStreamPath(app.getString(R.string.playlist_filename)).exists());

        // A second start finds the saved file and loads it, which leaves the status FRESH and
        // lists the same titles.
        Audioplayer_1586889810_57f8bdd073 next = startListed(services);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1586889810_57f8bdd073_PlaylistManager.readStatus(app));
        assertEquals(titles(first), titles(next));
    }

    @Test
    public void infoDialogShowsTagBlanksOrFileOnlyAndToastWhenReadFails() throws Exception {
        // Builds a 128-byte ID3v1 tag: the TAG marker and title from byte 0, artist at 33, album
        // at 63, comment at 97 and track number at 126, with every other byte left zero.
        byte[] tag = new byte[128];
        System.arraycopy("TAGTitle".getBytes(StandardCharsets.ISO_8859_1), 0, tag, 0, 8);
        System.arraycopy("Ann Artist".getBytes(StandardCharsets.ISO_8859_1), 0, tag, 33, 10);
        // The album is padded with two spaces, and the expected message shows "An Album", so
        // trailing spaces are trimmed.
        System.arraycopy("An Album  ".getBytes(StandardCharsets.ISO_8859_1), 0, tag, 63, 10);
        System.arraycopy("A comment".getBytes(StandardCharsets.ISO_8859_1), 0, tag, 97, 9);
        tag[126] = 7;
        new File(trackPath(1)).getParentFile().mkdirs();
        Files.write(new File(trackPath(1)).toPath(), tag);
        // File 2 has 11 bytes and no TAG marker, so its fields are blank but its size shows as "11
        // B". File 3 is never written, so even its size comes out empty.
        Files.write(new File(trackPath(2)).toPath(), "no tag here".getBytes(StandardCharsets.ISO_8859_1));
        Audioplayer_1586889810_57f8bdd073 activity = startListed(services);
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);

        AlertDialog tagged = tapForInfo(services, activity, 0);
        assertEquals(titles[0], Shadows.shadowOf(tagged).getTitle().toString());
        assertEquals(app.getString(R.string.track_info, "Ann Artist", "An Album", "A comment", "128 B", trackPath(1)), message(tagged));
        assertEquals(app.getString(R.string.track_info, "", "", "", "11 B", trackPath(2)), message(tapForInfo(services, activity, 1)));
        assertEquals(app.getString(R.string.track_info, "", "", "", "", trackPath(3)), message(tapForInfo(services, activity, 2)));

        // Replacing file 2 with a directory of the same name makes reading it fail, and the screen
        // reports that with a toast instead of a dialog.
        new File(trackPath(2)).delete();
        new File(trackPath(2)).mkdir();
        trackList(activity).getChildAt(1).performClick();
        services.await(() -> ShadowToast.getTextOfLatestToast() != null, "a toast");
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedLoadShowsItsMessage() throws Exception {
        // Writing non-playlist text under the playlist filename makes the load fail, so the
        // heading shows the not-loaded message and the list is hidden.
        Files.write(app.getFileStreamPath(app.getString(R.string.playlist_filename)).toPath(), "not a playlist".getBytes());
        Audioplayer_1586889810_57f8bdd073 activity = Robolectric.buildActivity(Audioplayer_1586889810_57f8bdd073.class).setup().get();

        services.await(() -> app.getString(R.string.playlist_not_loaded).equals(heading(activity)), "the error");
        assertEquals(View.GONE, trackList(activity).getVisibility());
    }

    @Test
    public void cancelledLoadLeavesScreenAsItWas() throws Exception {
        Audioplayer_1586889810_57f8bdd073 activity = Robolectric.buildActivity(Audioplayer_1586889810_57f8bdd073.class).setup().get();
        // The cancel reaches the manager before the runner handles the activity's queued starts.
        // Registering this instance through add makes runStartedServices reuse it rather than
        // build a second one.
        services.add(Robolectric.buildService(Audioplayer_1586889810_57f8bdd073_PlaylistManager.class).create().get())
                .onStartCommand(new Intent(Audioplayer_1586889810_57f8bdd073_PlaylistManager.ACTION_CANCEL), 0, 1);

        services.await(() -> Audioplayer_1586889810_57f8bdd073_PlaylistManager.readStatus(app) == PlaylistStatus.CANCELLED_LOADING, "a cancel");
        // One more run drains any starts issued after the cancel, so the asserts see the settled
        // screen: an empty heading, a visible list and no rows.
        services.runStartedServices();
        assertEquals("", heading(activity));
        assertEquals(View.VISIBLE, trackList(activity).getVisibility());
        assertEquals(0, trackList(activity).getChildCount());
    }
}
