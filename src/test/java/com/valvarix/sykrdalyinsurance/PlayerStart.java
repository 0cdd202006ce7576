package com.valvarix.sykrdalyinsurance;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Starts the app under Robolectric, its host here: launches the player screen, runs the services
 * that it starts, prints the titles it lists, then taps the first track and prints dialog 2.
 * Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {
    @Test
    public void start() throws Exception {
        ServiceRunner services = new ServiceRunner();
        Audioplayer_1586889810_57f8bdd073 activity = PlayerScreenTest.startListed(services);
        System.out.println("Player screen: " + PlayerScreenTest.heading(activity));
        for (String title : PlayerScreenTest.titles(activity)) {
            System.out.println("  " + title);
        }

        AlertDialog info = PlayerScreenTest.tapForInfo(services, activity, 0);
        System.out.println("Tapped the first track; dialog 2: " + Shadows.shadowOf(info).getTitle());
        System.out.println(Shadows.shadowOf(info).getMessage());
        services.destroyAll();
    }
}
