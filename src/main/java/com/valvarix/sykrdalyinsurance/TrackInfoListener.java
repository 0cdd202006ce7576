package com.valvarix.sykrdalyinsurance;

/**
 * Handed a track's info on the main thread; null when the file has no tag.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
