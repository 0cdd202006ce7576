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

    static synchronized void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
