/*
 * Holds a playlist as plain public fields, plus two helpers that produce one. PlaylistFile parses
 * or writes it as XML: one playlist element whose attributes carry the six playlist fields, with
 * one item element per AudioItem. It keeps a volatile state that another thread may set to
 * CANCELLED to stop its loop between steps. PlaylistExpander builds the items from parallel string
 * arrays, joining folder, prefix, entry, suffix and extension into each file name, and build
 * copies the result into a new Playlist. Both helpers end a cancelled run without an exception, so
 * callers must check the state afterwards.
 */
package com.valvarix.sykrdalyinsurance;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its names, where its files live, and its items.
 */
public class Playlist {
    public String id;
    public String name;
    public String folder;
    public String prefix;
    public String suffix;
    public String extension;
    /**
     * Kept in document or array order; write emits the items in this order.
     */
    public List<AudioItem> items = new ArrayList<AudioItem>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads and writes a playlist as XML in the app's private files.
     */
    public static class PlaylistFile {
        /**
         * read sets LOADING and write sets SAVING, finish moves either one to DONE, and a thrown
         * error sets FAILED. Nothing in PlaylistFile sets CANCELLED; callers set it through the
         * public field.
         */
        public enum LoadState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Positions matter: read maps values[0] to values[5] onto id, name, folder, prefix, suffix
         * and extension, and write passes the fields in the same order.
         */
        private static final String[] PLAYLIST_FIELDS = {"id", "name", "folder", "prefix", "suffix", "extension"};
        /**
         * Items work the same way: title, file, description and trackType are matched by index
         * with the AudioItem constructor arguments.
         */
        private static final String[] ITEM_FIELDS = {"title", "file", "description", "trackType"};

        /** Set to CANCELLED from the main thread; a read or write that meets it stops. */
        public volatile LoadState state = LoadState.IDLE;
        /** The file's last change in ms, set by read. */
        public long lastModified;
        /**
         * Null after the no-argument constructor until a read completes; write dereferences it, so
         * such an instance must read first.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException.
         */
        public void read(Context context, String filename) throws IOException {
            // Overwrites a CANCELLED set before the call, so only a cancel that lands during
            // parsing stops the read.
            state = LoadState.LOADING;
            InputStream in = null;

            try {
                in = context.openFileInput(filename);
                // Taken only after the open succeeded, so a missing file throws before this time
                // is touched.
                lastModified = context.getFileStreamPath(filename).lastModified();

                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                Playlist read = null;

                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // A cancelled read returns with the earlier playlist still in place, and
                    // finally closes the stream.
                    if (isCancelled()) {
                        return;
                    }

                    if (event != XmlPullParser.START_TAG) {
                        continue;
                    }

                    // Absent attributes come back null. Tags other than playlist are read with the
                    // item fields, but only item tags are used.
                    String[] values = attributes(parser, "playlist".equals(parser.getName()) ? PLAYLIST_FIELDS : ITEM_FIELDS);

                    // A second playlist element starts a new Playlist, so the items of the first
                    // are dropped and the last element wins.
                    if ("playlist".equals(parser.getName())) {
                        read = new Playlist(values[0], values[1]);
                        read.folder = values[2];
                        read.prefix = values[3];
                        read.suffix = values[4];
                        read.extension = values[5];
                    } else if ("item".equals(parser.getName()) && read != null) {
                        read.items.add(new AudioItem(values[0], values[1], values[2], values[3]));
                    }
                }

                // An empty document, or one without a playlist tag, ends here and is marked FAILED
                // by the IOException handler below.
                if (read == null) {
                    throw new IOException("No playlist in " + filename);
                }

                // Assigned only after the whole document is parsed, so a failed or cancelled read
                // leaves the earlier playlist in place.
                playlist = read;
                finish();
            } catch (XmlPullParserException e) {
                state = LoadState.FAILED;
                // Parser errors are wrapped so that callers deal with IOException alone.
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }

        public void write(Context context, String filename) throws IOException {
            state = LoadState.SAVING;
            OutputStream out = null;

            try {
                // MODE_PRIVATE replaces any earlier content of the file.
                out = context.openFileOutput(filename, Context.MODE_PRIVATE);

                XmlSerializer serializer = Xml.newSerializer();
                serializer.setOutput(out, "UTF-8");
                serializer.startDocument("UTF-8", true);
                serializer.startTag(null, "playlist");
                put(serializer, PLAYLIST_FIELDS, playlist.id, playlist.name, playlist.folder,
                        playlist.prefix, playlist.suffix, playlist.extension);

                for (AudioItem item : playlist.items) {
                    // A cancel mid-write closes and deletes the file so no half-written XML stays
                    // behind; out is nulled so finally does not close it a second time.
                    if (isCancelled()) {
                        out.close();
                        out = null;
                        context.deleteFile(filename);
                        return;
                    }

                    serializer.startTag(null, "item");
                    put(serializer, ITEM_FIELDS, item.title, item.file, item.description, item.trackType);
                    serializer.endTag(null, "item");
                }

                serializer.endTag(null, "playlist");
                serializer.endDocument();
                finish();
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }

        /**
         * The context is not used. Returns the constructor's playlist or the last one read, else
         * null.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        private void finish() {
            // A cancel that arrives during the last step keeps CANCELLED rather than reporting
            // DONE.
            if (!isCancelled()) {
                state = LoadState.DONE;
            }
        }

        private static String[] attributes(XmlPullParser parser, String[] names) {
            String[] values = new String[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = parser.getAttributeValue(null, names[i]);
            }
            return values;
        }

        /**
         * Null values are left out as attributes, and read turns a missing attribute back into
         * null, so nulls survive a round trip. values must hold at least names.length entries.
         */
        private static void put(XmlSerializer serializer, String[] names, String... values) throws IOException {
            for (int i = 0; i < names.length; i++) {
                if (values[i] != null) {
                    serializer.attribute(null, names[i], values[i]);
                }
            }
        }
    }

    /**
     * Builds a playlist from string arrays: one item per entry of files, its file being
     * folder + prefix + entry + suffix + extension.
     */
    public static class PlaylistExpander {
        private enum State { PENDING, EXPANDING, EXPANDED, CANCELLED }

        /**
         * These are read at each item of expand, so they must be set before it runs; build copies
         * them as well.
         */
        public String folder;
        public String prefix;
        public String suffix;
        public String extension;
        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so that a cancel from another thread is seen by the loop in expand.
         */
        private volatile State state = State.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The four arrays are parallel: titles, descriptions and trackTypes need at least
         * files.length entries. Items are appended, so a second expand adds to the first.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = State.EXPANDING;

            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }

                // Null parts become empty: folder "/music/", prefix "t", entry "01", no suffix and
                // extension ".mp3" give "/music/t01.mp3".
                items.add(new AudioItem(titles[i], text(folder) + text(prefix) + files[i] + text(suffix) + text(extension),
                        descriptions[i], trackTypes[i]));
            }

            // Keeps CANCELLED if the cancel came after the last item.
            if (!isCancelled()) {
                state = State.EXPANDED;
            }
            return this;
        }

        /**
         * The state is not checked, so after a cancel the playlist is built with the items added
         * so far. Each call makes a new Playlist and list, which share the AudioItem objects.
         */
        public Playlist build() {
            Playlist playlist = new Playlist(id, name);
            playlist.folder = folder;
            playlist.prefix = prefix;
            playlist.suffix = suffix;
            playlist.extension = extension;
            playlist.items.addAll(items);
            return playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isExpanding() {
            return state == State.EXPANDING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        private static String text(String value) {
            return value == null ? "" : value;
        }
    }
}
