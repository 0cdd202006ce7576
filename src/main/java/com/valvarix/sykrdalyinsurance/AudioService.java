package com.valvarix.sykrdalyinsurance;

/**
 * Keeps the playlist that the player uses, as the playlist services hand it on.
 */
public final class AudioService {
    private static Playlist playlist;

    private AudioService() {
    }

    static synchronized void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * Handed the playlist as it was before expanding: it is let go when it is the one kept.
     */
    static synchronized void onPlaylistExpanded(Playlist previous) {
        if (playlist == previous) {
            playlist = null;
        }
    }
}
