/*
 * Receives the tag read for one item and closes dialog 3. It ends the owner's track-info read,
 * fills the owner's info fields from the item and the tag, and then shows dialog 2.
 */
package com.valvarix.sykrdalyinsurance;

final class Audioplayer_1586937486_b7c4e1bc1b_TrackInfoDialogListener implements TrackInfoListener {
final Audioplayer_1586889810_57f8bdd073 owner;
final AudioItem item;

Audioplayer_1586937486_b7c4e1bc1b_TrackInfoDialogListener(Audioplayer_1586889810_57f8bdd073 activity, AudioItem audioItem)
{
  this.owner = activity;
  this.item = audioItem;
}

@Override
public final void onTrackInfo(TrackInfo trackInfo)
{
  this.owner.removeDialog(3);
  Audioplayer_1586889810_57f8bdd073.endTrackInfoRead(this.owner);
  // The title always comes from the item because TrackInfo carries no title field. The file path
  // likewise comes from the item.
  this.owner.infoTitle = this.item.title;
  // With no track info, artist, album and comment become empty strings. Details are always cleared.
  if (trackInfo != null)
  {
    this.owner.infoArtist = trackInfo.artist;
    this.owner.infoAlbum = trackInfo.album;
    this.owner.infoComment = trackInfo.comment;
  }
  else
  {
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoComment = "";
  }
  this.owner.infoDetails = "";
  this.owner.infoFile = this.item.file;
  Audioplayer_1586889810_57f8bdd073.fillDetails(this.owner);
  this.owner.showingTrackInfo = true;
  // The old info dialog is removed only after every field is set, just before dialog 2 is shown.
  Audioplayer_1586889810_57f8bdd073.removeTrackInfoDialog(this.owner);
  this.owner.showDialog(2);
}
}
