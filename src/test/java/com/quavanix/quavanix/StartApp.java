/*
 * Launches UserSettings through its full lifecycle, prints the key and title of each top-level
 * preference, then acts on two optional system properties. With click set, it fires that
 * preference's listener and prints either the activity it started, with the intent's extras, or
 * else the latest toast. With screenshot set, it draws the window into a bitmap and writes it out
 * as PNG.
 */
package com.quavanix.quavanix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric as Android launches it and prints its screen:
 * mvn test -Dtest=StartApp [-Dclick=KEY] [-Dscreenshot=FILE]. Not a test: plain mvn test skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // setup() drives the activity through create, start and resume, so the preference screen
        // exists before it is read.
        UserSettings activity = Robolectric.buildActivity(UserSettings.class).setup().get();
        PreferenceScreen screen = activity.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference p = screen.getPreference(i);
            System.out.println(p.getKey() + ": " + p.getTitle());
        }
        String click = System.getProperty("click");
        if (click != null) {
            // A key that names no preference, or a preference without a click listener, ends here
            // in a NullPointerException.
            Preference p = activity.findPreference(click);
            p.getOnPreferenceClickListener().onPreferenceClick(p);
            // Idling runs the work the click posted to the main thread, so any started activity or
            // toast exists before it is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                System.out.println("started: " + started.getAction());
                Bundle extras = started.getExtras();
                for (String key : extras.keySet()) {
                    System.out.println("  " + key + " = " + extras.get(key));
                }
            } else {
                // When no activity was started, the click is taken to have shown a toast instead.
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
        String screenshot = System.getProperty("screenshot");
        if (screenshot != null) {
            shadowOf(Looper.getMainLooper()).idle();
            View decor = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, and the NATIVE graphics mode makes
            // the draw produce real pixels; PNG is lossless, so the quality of 100 has no effect.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(screenshot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + screenshot);
        }
    }
}
