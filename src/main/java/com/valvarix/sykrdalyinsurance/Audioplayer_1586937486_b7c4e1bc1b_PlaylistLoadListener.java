/*
 * Passes a playlist loaded for one item on to the owner's showPlaylist, together with that item.
 * On a load error, it keeps the message only for codes -3 and -1.
 */
package com.valvarix.sykrdalyinsurance;

final class Audioplayer_1586937486_b7c4e1bc1b_PlaylistLoadListener implements PlaylistDataLoader.LoadListener {
final Audioplayer_1586889810_57f8bdd073 owner;
final AudioItem item;

Audioplayer_1586937486_b7c4e1bc1b_PlaylistLoadListener(Audioplayer_1586889810_57f8bdd073 activity, AudioItem audioItem)
{
  this.owner = activity;
  this.item = audioItem;
}

@Override
public final void onLoaded(PlaylistData playlistData)
{
  Audioplayer_1586889810_57f8bdd073.showPlaylist(this.owner, this.item, playlistData);
}

@Override
public final void onError(String message, int code)
{
  // Any other code leaves loadErrorMessage as it was, so an earlier message stays in place.
  if ((code == -3) || (code == -1))
    this.owner.loadErrorMessage = message;
}
}
