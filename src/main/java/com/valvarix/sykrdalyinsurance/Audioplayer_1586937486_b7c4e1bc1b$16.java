package com.valvarix.sykrdalyinsurance;

/**
 * Load callback for one item, holding that item for the outer player.
 */
final class Audioplayer_1586937486_b7c4e1bc1b$16 implements PlaylistDataLoader.LoadListener {
final Audioplayer_1586889810_57f8bdd073 this$0;
final AudioItem val$item;

Audioplayer_1586937486_b7c4e1bc1b$16(Audioplayer_1586889810_57f8bdd073 paramAudioPlayer, AudioItem paramAudioItem)
{
  this.this$0 = paramAudioPlayer;
  this.val$item = paramAudioItem;
}

@Override
public final void onLoaded(PlaylistData paramPlaylistData)
{
  Audioplayer_1586889810_57f8bdd073.showPlaylist(this.this$0, this.val$item, paramPlaylistData);
}

@Override
public final void onError(String paramString, int paramInt)
{
  // Only error codes -3 and -1 store the message. All other codes are ignored.
  if ((paramInt == -3) || (paramInt == -1))
    this.this$0.loadErrorMessage = paramString;
}
}
