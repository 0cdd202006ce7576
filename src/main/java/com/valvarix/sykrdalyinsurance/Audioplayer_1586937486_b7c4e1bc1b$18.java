package com.valvarix.sykrdalyinsurance;

/**
 * Shows the info dialog with only the item's title and location. Every other field is blank.
 */
final class Audioplayer_1586937486_b7c4e1bc1b$18 implements Runnable {
final Audioplayer_1586889810_57f8bdd073 this$0;
final AudioItem val$item;

Audioplayer_1586937486_b7c4e1bc1b$18(Audioplayer_1586889810_57f8bdd073 paramAudioPlayer, AudioItem paramAudioItem)
{
  this.this$0 = paramAudioPlayer;
  this.val$item = paramAudioItem;
}

@Override
public final void run() {
  // Same order of steps as the TrackInfoListener path, with no track data.
  this.this$0.removeDialog(3);
  Audioplayer_1586889810_57f8bdd073.endTrackInfoRead(this.this$0);
  Audioplayer_1586889810_57f8bdd073.removeTrackInfoDialog(this.this$0);
  this.this$0.infoTitle = this.val$item.title;
  this.this$0.infoArtist = "";
  this.this$0.infoAlbum = "";
  this.this$0.infoComment = "";
  this.this$0.infoDetails = "";
  this.this$0.infoFile = this.val$item.file;
  Audioplayer_1586889810_57f8bdd073.fillDetails(this.this$0);
  this.this$0.showingTrackInfo = true;
  this.this$0.showDialog(2);
}
}
