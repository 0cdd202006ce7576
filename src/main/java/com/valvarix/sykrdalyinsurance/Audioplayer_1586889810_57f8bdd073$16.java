package com.valvarix.sykrdalyinsurance;

final class Audioplayer_1586889810_57f8bdd073$16 implements PlaylistDataLoader.LoadListener {
    final Audioplayer_1586889810_57f8bdd073 owner;
    final AudioItem item;

    Audioplayer_1586889810_57f8bdd073$16(Audioplayer_1586889810_57f8bdd073 audioplayer_1586889810_57f8bdd073, AudioItem audioItem) {
        owner = audioplayer_1586889810_57f8bdd073;
        item = audioItem;
    }

    @Override
    public final void onLoaded(PlaylistData playlistData) {
        Audioplayer_1586889810_57f8bdd073.access$2900(owner, item, playlistData);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 store the message. Any other code leaves loadErrorMessage
        // unchanged.
        if (i == -3 || i == -1) {
            owner.loadErrorMessage = str;
        }
    }
}
