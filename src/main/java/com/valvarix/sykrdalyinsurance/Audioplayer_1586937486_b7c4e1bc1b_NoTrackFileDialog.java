/*
 * Takes the owning activity out of its track-info read for one item without reading any tag,
 * copies that item's values into the owner's info fields, and then opens dialog 2 in place of
 * dialog 3.
 */
package com.valvarix.sykrdalyinsurance;

/**
 * Shows the info dialog with only the item's title and file. Every other field is blank.
 */
final class Audioplayer_1586937486_b7c4e1bc1b_NoTrackFileDialog implements Runnable {
final Audioplayer_1586889810_57f8bdd073 owner;
final AudioItem item;

Audioplayer_1586937486_b7c4e1bc1b_NoTrackFileDialog(Audioplayer_1586889810_57f8bdd073 activity, AudioItem audioItem)
{
  this.owner = activity;
  this.item = audioItem;
}

@Override
public final void run() {
  this.owner.removeDialog(3);
  Audioplayer_1586889810_57f8bdd073.endTrackInfoRead(this.owner);
  Audioplayer_1586889810_57f8bdd073.removeTrackInfoDialog(this.owner);
  // The info fields are all set before fillDetails and showDialog(2), so the dialog is built from
  // this item's values, not a previous track's.
  this.owner.infoTitle = this.item.title;
  this.owner.infoArtist = "";
  this.owner.infoAlbum = "";
  this.owner.infoComment = "";
  this.owner.infoDetails = "";
  this.owner.infoFile = this.item.file;
  Audioplayer_1586889810_57f8bdd073.fillDetails(this.owner);
  this.owner.showingTrackInfo = true;
  this.owner.showDialog(2);
}
}
