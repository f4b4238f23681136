/*
 * Drives the UserSettings preference screen by firing click listeners and result callbacks
 * directly and then checking stored preferences, toasts, started intents and notification
 * channels. Tests at the default SDK level cover channel settings and resets, while two tests
 * lower Build.VERSION.SDK_INT to reach the ringtone-picker path.
 */
package com.quavanix.quavanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class UserSettingsTest {
    /**
     * The three arrays run in parallel: index i gives a category preference key, the key its sound
     * is stored under, and its channel id resource.
     */
    private static final String[] CATEGORIES = {"sound_new_visit", "sound_new_letter", "sound_new_counicado", "sound_new_outras"};
    private static final String[] SOUND_KEYS = {"soundVisit", "soundLetter", "soundComunicado", "soundOutras"};
    private static final int[] CHANNEL_IDS = {R.string.visit_notification_channel_id, R.string.correio_notification_channel_id,
            R.string.comunicado_notification_channel_id, R.string.outras_notification_channel_id};

    private UserSettings activity;
    private SharedPreferences prefs;
    /**
     * This value is read when the instance is built, before any test lowers SDK_INT through
     * reflection, so restoreSdk can put the real level back.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(UserSettings.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplication());
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /**
     * Calls the listener directly, then idles the main looper so toasts and started activities are
     * in place before assertions.
     */
    private void click(String key) {
        Preference p = activity.findPreference(key);
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String raw(int id) {
        // Builds the android.resource URI of a raw resource in the app package, the form expected
        // for bundled sounds.
        return "android.resource://com.quavanix.quavanix/" + id;
    }

    @Test
    public void screenOpensWithItsSixPreferences() {
        for (String key : new String[] {"sound_new_visit", "sound_new_letter", "sound_new_counicado",
                "sound_new_outras", "sound_reset", "action_about"}) {
            assertNotNull(key, activity.findPreference(key).getOnPreferenceClickListener());
        }
    }

    private Map<String, String> channelSounds() {
        // The map is sorted, so the equality check ignores the order in which the manager returns
        // channels.
        Map<String, String> sounds = new TreeMap<>();
        for (NotificationChannel c : activity.getSystemService(NotificationManager.class).getNotificationChannels()) {
            sounds.put(c.getId(), c.getSound().toString());
        }
        return sounds;
    }

    @Test
    public void resetStoresBundledSoundsAndReplacesTheChannels() {
        // Category 0 gets the vistor sound, and the other three get the letter sound.
        String[] bundled = {raw(R.raw.vistor), raw(R.raw.letter), raw(R.raw.letter), raw(R.raw.letter)};
        // Two resets in a row store channelId "0" and then "1", and each channel id takes that
        // suffix. The exact map match after the second reset shows the "0" channels are gone.
        for (String suffix : new String[] {"0", "1"}) {
            click("sound_reset");
            assertEquals("Sons de notificação restaurados", ShadowToast.getTextOfLatestToast());
            assertEquals(suffix, prefs.getString("channelId", null));
            Map<String, String> expected = new TreeMap<>();
            for (int i = 0; i < 4; i++) {
                assertEquals(bundled[i], prefs.getString(SOUND_KEYS[i], null));
                expected.put(activity.getString(CHANNEL_IDS[i]) + suffix, bundled[i]);
            }
            assertEquals(expected, channelSounds());
        }
    }

    @Test
    public void categoryOpensItsChannelSettingsFromAndroidO() {
        // Before any reset the channel ids carry no suffix, and after one reset they end in "0".
        for (String suffix : new String[] {"", "0"}) {
            for (int i = 0; i < 4; i++) {
                click(CATEGORIES[i]);
                Intent started = shadowOf(activity).getNextStartedActivity();
                assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, started.getAction());
                assertEquals("com.quavanix.quavanix", started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
                assertEquals(activity.getString(CHANNEL_IDS[i]) + suffix, started.getStringExtra(Settings.EXTRA_CHANNEL_ID));
            }
            click("sound_reset");
        }
    }

    private ShadowActivity.IntentForResult pick(int category) {
        click(CATEGORIES[category]);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        // Request codes are the category index plus one, so they run from 1 to 4.
        assertEquals(category + 1, picker.requestCode);
        return picker;
    }

    @Test
    public void belowOThePickedSoundIsStoredUnderItsCategory() {
        // API 25 sends a category click to the ringtone picker instead of channel settings.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        Uri fallback = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        for (int i = 0; i < 4; i++) {
            assertEquals(fallback, pick(i).intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        }
        for (int i = 0; i < 4; i++) {
            ShadowActivity.IntentForResult picker = pick(i);
            Uri picked = Uri.parse("content://media/internal/audio/media/" + i);
            // For example, category 2 picks .../media/2, which is stored under soundComunicado and
            // offered back by its next picker.
            activity.onActivityResult(picker.requestCode, Activity.RESULT_OK,
                    new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
            assertEquals(picked.toString(), prefs.getString(SOUND_KEYS[i], null));
            assertEquals(picked, pick(i).intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
        }
    }

    @Test
    public void belowOACancelledOrEmptyPickKeepsTheSound() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        // The reset stores known sounds, so there is a value to keep.
        click("sound_reset");
        for (int i = 0; i < 4; i++) {
            ShadowActivity.IntentForResult picker = pick(i);
            activity.onActivityResult(picker.requestCode, Activity.RESULT_CANCELED, new Intent());
            // An OK result carrying no picked URI must leave the sound as it was, just like the
            // cancel before it.
            activity.onActivityResult(picker.requestCode, Activity.RESULT_OK, new Intent());
            assertEquals(i == 0 ? raw(R.raw.vistor) : raw(R.raw.letter), prefs.getString(SOUND_KEYS[i], null));
        }
    }

    @Test
    public void aboutShowsTheManifestVersion() {
        click("action_about");
        assertEquals("Quavanix versão 1.0", ShadowToast.getTextOfLatestToast());
    }
}
