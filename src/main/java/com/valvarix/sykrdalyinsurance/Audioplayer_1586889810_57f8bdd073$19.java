package com.valvarix.sykrdalyinsurance;

import android.widget.Toast;

final class Audioplayer_1586889810_57f8bdd073$19 implements Runnable {
    final Audioplayer_1586889810_57f8bdd073 owner;

    Audioplayer_1586889810_57f8bdd073$19(Audioplayer_1586889810_57f8bdd073 audioplayer_1586889810_57f8bdd073) {
        owner = audioplayer_1586889810_57f8bdd073;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed as on the success paths, but a long toast is shown instead of dialog
        // 2.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
