/*
 * Plain holder for one track; the player uses file as a local path for tracks and as the playlist
 * file name.
 */
package com.valvarix.sykrdalyinsurance;

/**
 * One track of a playlist.
 */
public class AudioItem {
    public String title;
    public String file;
    public String description;
    public String trackType;

    public AudioItem(String title, String file, String description, String trackType) {
        this.title = title;
        this.file = file;
        this.description = description;
        this.trackType = trackType;
    }
}
