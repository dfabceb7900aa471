/*
 * Starts MainActivity from the package's launch intent, waits for its start-up dialog, and prints
 * the activity name, the visible texts, the intro page count and the dialog's title and message.
 * It then takes every service the activity asked to start, but creates and starts only
 * MyScrollPic. Next it advances the main looper five seconds and waits until both picture counts
 * in the preferences are positive and the last intro picture file exists. Last it prints the two
 * counts. The helpers until, texts and prefs come from AppHost.
 */
package com.zenrovel.trhsfund;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.zenrovel.trhsfund.service.MyScrollPic;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * The start command (mvn -q test -Dtest=AppStart): starts the stand-in and the launcher activity,
 * lets its start-up run and prints what the screen shows.
 */
public class AppStart extends AppHost {
    @Test
    public void start() {
        // The package manager's launch intent carries the action and category a home screen sends,
        // so MainActivity is built with the same start intent it gets on a device.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        System.out.println("== " + activity.getClass().getSimpleName());
        System.out.println("shows: " + texts(activity.getWindow().getDecorView()));
        System.out.println("intro pages: " + ((ViewPager) activity.findViewById(R.id.extra_pager)).getAdapter().getCount());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());

        // the host runs the services that the activity started
        Intent service;
        // Robolectric only records startService calls and nothing runs on its own, so this loop
        // takes each recorded intent once until the queue returns null.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            System.out.println("service started: " + service.getComponent().getShortClassName());
            if (service.getComponent().getClassName().equals(MyScrollPic.class.getName())) {
                // Start id 1 with no flags; services other than MyScrollPic are printed but never
                // run.
                Robolectric.buildService(MyScrollPic.class, service).create().startCommand(0, 1);
            }
        }
        // Lets main-thread tasks posted with delays of up to five seconds of looper time run
        // before polling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // With LoadPicCount n the intro pictures are Loading_0.jpg to Loading_(n-1).jpg, so
        // checking the last name waits for the final file; a count of 2 waits for Loading_1.jpg.
        until(() -> prefs().getInt("ImgCount", 0) > 0 && prefs().getInt("LoadPicCount", 0) > 0
                && RuntimeEnvironment.getApplication().getFileStreamPath("Loading_" + (prefs().getInt("LoadPicCount", 0) - 1) + ".jpg").exists());
        System.out.println("picture sync: " + prefs().getInt("ImgCount", 0) + " banners, "
                + prefs().getInt("LoadPicCount", 0) + " intro pictures saved");
    }
}
