/*
 * Activity that builds its layout in code, loads the playlist through PlaylistDataLoader and shows
 * its tracks in a RecyclerView. Tapping a track shows progress dialog 3 while a background thread
 * reads the track's tag. That thread then posts one of three runnables to the main thread: the
 * listener or the no-file runnable fill the info fields and show dialog 2, and the error runnable
 * shows a toast. The static nested classes reach the activity through its package fields and
 * static helpers, and onCreateDialog builds dialog 2 from those fields.
 */
package com.valvarix.sykrdalyinsurance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: lists the playlist's tracks and shows a track's info when it is tapped.
 */
public class Audioplayer_1586889810_57f8bdd073 extends Activity {
    /**
     * Column count handed to ColumnGridLayoutManager.
     */
    private static final int TRACK_COLUMNS = 2;

    /**
     * Set only by PlaylistLoadListener.onError; when it is non-null after a failed load, the title
     * shows it and the list is hidden.
     */
    String loadErrorMessage;
    /**
     * Read by onCreateDialog when it builds dialog 2; the nested helpers set all of them before
     * showing it.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    String infoDetails;
    String infoFile;
    boolean showingTrackInfo;

    private TextView titleView;
    private RecyclerView trackList;
    private final TrackAdapter trackAdapter = new TrackAdapter();
    /**
     * The running tag read, if any; endTrackInfoRead clears it on the dialog paths, and onDestroy
     * interrupts it.
     */
    private Thread trackInfoRead;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Made in code: a RecyclerView inflated from XML would need the support library's R.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(this);
        trackList = new RecyclerView(this);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, TRACK_COLUMNS));
        trackList.setAdapter(trackAdapter);
        layout.addView(titleView);
        layout.addView(trackList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(layout);

        // Runs after the views exist, because the load callbacks write to titleView, trackList and
        // trackAdapter.
        loadPlaylist();
    }

    @Override
    protected void onDestroy() {
        // A read still pending posts nothing once the screen is gone.
        if (trackInfoRead != null) {
            trackInfoRead.interrupt();
        }
        super.onDestroy();
    }

    private void loadPlaylist() {
        // Description and track type are null; the playlist item needs only a title and a file
        // name.
        final AudioItem playlistItem = new AudioItem(getString(R.string.playlist_name), getString(R.string.playlist_filename), null, null);
        // Stores the error message or shows the list; the wrapper below adds the view update after
        // an error.
        final PlaylistDataLoader.LoadListener listener = new PlaylistLoadListener(this, playlistItem);

        new PlaylistDataLoader(this).load(playlistItem.file, new PlaylistDataLoader.LoadListener() {
            @Override
            public void onLoaded(PlaylistData playlistData) {
                listener.onLoaded(playlistData);
            }

            @Override
            public void onError(String message, int code) {
                listener.onError(message, code);
                // After a failed load the message stands in place of the list.
                if (loadErrorMessage != null) {
                    titleView.setText(loadErrorMessage);
                    trackList.setVisibility(View.GONE);
                }
            }
        });
    }

    private void showPlaylist(AudioItem item, PlaylistData data) {
        titleView.setText(item.title);
        trackList.setVisibility(View.VISIBLE);
        // Replaces the whole list and redraws every row; the list is made visible again after an
        // earlier error.
        trackAdapter.items = data.items;
        trackAdapter.notifyDataSetChanged();
    }

    /** Shows dialog 3 while the track's tag is read off the main thread. */
    private void showTrackInfo(final AudioItem item) {
        showDialog(3);

        // Bound to the main looper, so the posted result touches views on the UI thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        trackInfoRead = new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable result;
                File file = new File(item.file);

                // A missing file skips the tag read and shows the info dialog with blank tag
                // fields.
                if (!file.exists()) {
                    result = new NoTrackFileDialog(Audioplayer_1586889810_57f8bdd073.this, item);
                } else {
                    try {
                        // TrackInfo.read runs here on the background thread; an IOException leads
                        // to the toast instead.
                        final TrackInfo trackInfo = TrackInfo.read(file);
                        final TrackInfoListener listener = new TrackInfoDialogListener(Audioplayer_1586889810_57f8bdd073.this, item);
                        // The listener is wrapped in a Runnable, so all three outcomes go through
                        // the same single post.
                        result = new Runnable() {
                            @Override
                            public void run() {
                                listener.onTrackInfo(trackInfo);
                            }
                        };
                    } catch (IOException e) {
                        result = new TrackInfoErrorToast(Audioplayer_1586889810_57f8bdd073.this);
                    }
                }

                if (!Thread.currentThread().isInterrupted()) {
                    mainHandler.post(result);
                }
            }
        });
        trackInfoRead.start();
    }

    /** The file's size on the device, when it is there. */
    private void fillDetails() {
        File file = new File(infoFile);
        // Only a regular file gets a size; otherwise infoDetails keeps what the caller set, which
        // is empty on both dialog paths.
        if (file.isFile()) {
            infoDetails = Formatter.formatFileSize(this, file.length());
        }
    }

    private void endTrackInfoRead() {
        trackInfoRead = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog reuses the dialog it created for an id, so this runs once per id until
        // removeDialog drops it.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        } else if (id == 2) {
            // The track_info string takes artist, album, comment, details and file in that order
            // as format arguments.
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(getString(R.string.track_info, infoArtist, infoAlbum, infoComment, infoDetails, infoFile))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Static bridges that let the static nested classes call the activity's private methods.
     */
    static void showPlaylist(Audioplayer_1586889810_57f8bdd073 activity, AudioItem item, PlaylistData data) {
        activity.showPlaylist(item, data);
    }

    static void fillDetails(Audioplayer_1586889810_57f8bdd073 activity) {
        activity.fillDetails();
    }

    static void endTrackInfoRead(Audioplayer_1586889810_57f8bdd073 activity) {
        activity.endTrackInfoRead();
    }

    /** Drops the previous dialog 2, so that showDialog(2) builds it from the new fields. */
    static void removeTrackInfoDialog(Audioplayer_1586889810_57f8bdd073 activity) {
        activity.removeDialog(2);
    }

    /**
     * Each row is one TextView showing a track title; a tap opens that track's info.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<AudioItem> items = new ArrayList<AudioItem>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // simple_list_item_1 has a TextView as its root, which the cast in onBindViewHolder
            // relies on.
            View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            // Empty anonymous subclass, since RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = items.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // Set again on every bind, so a recycled row opens the item now at its position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTrackInfo(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Holds the activity and the playlist item; a successful load shows the playlist.
     */
    static final class PlaylistLoadListener implements PlaylistDataLoader.LoadListener {
        final Audioplayer_1586889810_57f8bdd073 owner;
        final AudioItem item;

        PlaylistLoadListener(Audioplayer_1586889810_57f8bdd073 activity, AudioItem audioItem) {
            owner = activity;
            item = audioItem;
        }

        @Override
        public final void onLoaded(PlaylistData playlistData) {
            Audioplayer_1586889810_57f8bdd073.showPlaylist(owner, item, playlistData);
        }

        @Override
        public final void onError(String message, int code) {
            // Only codes -3 and -1 store the message. Any other code leaves loadErrorMessage
            // unchanged.
            if (code == -3 || code == -1) {
                owner.loadErrorMessage = message;
            }
        }
    }

    /**
     * Runs on the main thread, from the Runnable posted by showTrackInfo.
     */
    static final class TrackInfoDialogListener implements TrackInfoListener {
        final Audioplayer_1586889810_57f8bdd073 owner;
        final AudioItem item;

        TrackInfoDialogListener(Audioplayer_1586889810_57f8bdd073 activity, AudioItem audioItem) {
            owner = activity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Closes the progress dialog and clears the thread reference before any field is
            // filled.
            owner.removeDialog(3);
            Audioplayer_1586889810_57f8bdd073.endTrackInfoRead(owner);
            owner.infoTitle = item.title;
            // A null trackInfo still opens dialog 2. Artist, album and comment are blanked so values
            // from an earlier track do not show.
            if (trackInfo == null) {
                owner.infoArtist = "";
                owner.infoAlbum = "";
                owner.infoComment = "";
            } else {
                owner.infoArtist = trackInfo.artist;
                owner.infoAlbum = trackInfo.album;
                owner.infoComment = trackInfo.comment;
            }
            // Cleared before fillDetails, so a missing file leaves details blank rather than the
            // previous track's size.
            owner.infoDetails = "";
            owner.infoFile = item.file;
            Audioplayer_1586889810_57f8bdd073.fillDetails(owner);
            // All info fields are set before showDialog(2), which comes last.
            owner.showingTrackInfo = true;
            Audioplayer_1586889810_57f8bdd073.removeTrackInfoDialog(owner);
            owner.showDialog(2);
        }
    }

    /**
     * Posted when the track file did not exist at the check in showTrackInfo.
     */
    static final class NoTrackFileDialog implements Runnable {
        final Audioplayer_1586889810_57f8bdd073 owner;
        final AudioItem item;

        NoTrackFileDialog(Audioplayer_1586889810_57f8bdd073 activity, AudioItem audioItem) {
            owner = activity;
            item = audioItem;
        }

        @Override
        public final void run() {
            // These steps match the null-trackInfo path of the listener, except that
            // removeTrackInfoDialog runs before the info fields are set rather than after.
            owner.removeDialog(3);
            Audioplayer_1586889810_57f8bdd073.endTrackInfoRead(owner);
            Audioplayer_1586889810_57f8bdd073.removeTrackInfoDialog(owner);
            owner.infoTitle = item.title;
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoComment = "";
            owner.infoDetails = "";
            owner.infoFile = item.file;
            // Details stay blank unless the file appeared after the existence check.
            Audioplayer_1586889810_57f8bdd073.fillDetails(owner);
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }

    /**
     * Posted when TrackInfo.read throws an IOException; it leaves the info fields and
     * trackInfoRead untouched.
     */
    static final class TrackInfoErrorToast implements Runnable {
        final Audioplayer_1586889810_57f8bdd073 owner;

        TrackInfoErrorToast(Audioplayer_1586889810_57f8bdd073 activity) {
            owner = activity;
        }

        @Override
        public final void run() {
            // Dialog 3 is removed as on the success paths, but a long toast is shown instead of dialog
            // 2.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
