package com.valvarix.sykrdalyinsurance;

import java.util.List;

/**
 * The items of a loaded playlist, as the player screen shows them.
 */
public class PlaylistData {
    public final List<AudioItem> items;

    public PlaylistData(List<AudioItem> items) {
        this.items = items;
    }
}
