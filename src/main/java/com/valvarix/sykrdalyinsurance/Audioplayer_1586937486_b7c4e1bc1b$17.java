package com.valvarix.sykrdalyinsurance;

final class Audioplayer_1586937486_b7c4e1bc1b$17 implements TrackInfoListener {
final Audioplayer_1586889810_57f8bdd073 this$0;
final AudioItem val$item;

Audioplayer_1586937486_b7c4e1bc1b$17(Audioplayer_1586889810_57f8bdd073 paramAudioPlayer, AudioItem paramAudioItem)
{
  this.this$0 = paramAudioPlayer;
  this.val$item = paramAudioItem;
}

@Override
public final void onTrackInfo(TrackInfo paramTrackInfo)
{
  // Dialog 3 is removed before dialog 2 is shown.
  this.this$0.removeDialog(3);
  Audioplayer_1586889810_57f8bdd073.endTrackInfoRead(this.this$0);
  this.this$0.infoTitle = this.val$item.title;
  // With no track info, artist, album and comment become empty strings. Notes are always cleared.
  if (paramTrackInfo != null)
  {
    this.this$0.infoArtist = paramTrackInfo.artist;
    this.this$0.infoAlbum = paramTrackInfo.album;
    this.this$0.infoComment = paramTrackInfo.comment;
  }
  else
  {
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoComment = "";
  }
  this.this$0.infoDetails = "";
  this.this$0.infoFile = this.val$item.file;
  Audioplayer_1586889810_57f8bdd073.fillDetails(this.this$0);
  // All info fields are set before showDialog(2) so that the dialog reads the new values.
  this.this$0.showingTrackInfo = true;
  Audioplayer_1586889810_57f8bdd073.removeTrackInfoDialog(this.this$0);
  this.this$0.showDialog(2);
}
}
