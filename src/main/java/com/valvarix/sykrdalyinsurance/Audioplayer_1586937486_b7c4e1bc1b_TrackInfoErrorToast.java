/*
 * Main-thread runnable for a failed tag read: it closes progress dialog 3 on the player activity
 * and shows the unable_to_get_track_info string as a long toast.
 */
package com.valvarix.sykrdalyinsurance;

import android.widget.Toast;

final class Audioplayer_1586937486_b7c4e1bc1b_TrackInfoErrorToast implements Runnable { 
final Audioplayer_1586889810_57f8bdd073 owner;

Audioplayer_1586937486_b7c4e1bc1b_TrackInfoErrorToast(Audioplayer_1586889810_57f8bdd073 activity)
{
  this.owner = activity;
}

@Override
public final void run() {
  this.owner.removeDialog(3);
  // Dialog 3 is removed first.
  Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
