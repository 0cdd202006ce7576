package com.valvarix.sykrdalyinsurance;

import android.widget.Toast;

final class Audioplayer_1586937486_b7c4e1bc1b$19 implements Runnable { 
final Audioplayer_1586889810_57f8bdd073 this$0;

Audioplayer_1586937486_b7c4e1bc1b$19(Audioplayer_1586889810_57f8bdd073 paramAudioPlayer)
{
  this.this$0 = paramAudioPlayer;
}

@Override
public final void run() {
  this.this$0.removeDialog(3);
  // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
  Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
}
}
