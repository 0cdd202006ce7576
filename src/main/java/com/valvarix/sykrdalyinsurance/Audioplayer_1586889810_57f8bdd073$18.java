package com.valvarix.sykrdalyinsurance;

final class Audioplayer_1586889810_57f8bdd073$18 implements Runnable {
    final Audioplayer_1586889810_57f8bdd073 owner;
    final AudioItem item;

    Audioplayer_1586889810_57f8bdd073$18(Audioplayer_1586889810_57f8bdd073 audioplayer_1586889810_57f8bdd073, AudioItem audioItem) {
        owner = audioplayer_1586889810_57f8bdd073;
        item = audioItem;
    }

    @Override
    public final void run() {
        // These steps match the null-trackInfo path of the listener, except that access$4700 runs
        // before the info fields are set rather than after.
        owner.removeDialog(3);
        Audioplayer_1586889810_57f8bdd073.access$4500(owner);
        Audioplayer_1586889810_57f8bdd073.access$4700(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoComment = "";
        owner.infoDetails = "";
        owner.infoFile = item.file;
        Audioplayer_1586889810_57f8bdd073.access$4300(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
