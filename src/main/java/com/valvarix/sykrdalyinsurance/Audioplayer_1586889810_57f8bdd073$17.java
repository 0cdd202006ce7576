package com.valvarix.sykrdalyinsurance;

final class Audioplayer_1586889810_57f8bdd073$17 implements TrackInfoListener {
    final Audioplayer_1586889810_57f8bdd073 owner;
    final AudioItem item;

    Audioplayer_1586889810_57f8bdd073$17(Audioplayer_1586889810_57f8bdd073 audioplayer_1586889810_57f8bdd073, AudioItem audioItem) {
        owner = audioplayer_1586889810_57f8bdd073;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audioplayer_1586889810_57f8bdd073.access$4500(owner);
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
        owner.infoDetails = "";
        owner.infoFile = item.file;
        Audioplayer_1586889810_57f8bdd073.access$4300(owner);
        // All info fields are set before showDialog(2), which comes last.
        owner.showingTrackInfo = true;
        Audioplayer_1586889810_57f8bdd073.access$4700(owner);
        owner.showDialog(2);
    }
}
