package com.quavanix.quavanix;

import static org.junit.Assert.assertNotNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserSettingsTest {
    private UserSettings activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(UserSettings.class).setup().get();
    }

    @Test
    public void screenOpensWithItsSixPreferences() {
        for (String key : new String[] {"sound_new_visit", "sound_new_letter", "sound_new_counicado",
                "sound_new_outras", "sound_reset", "action_about"}) {
            assertNotNull(key, activity.findPreference(key).getOnPreferenceClickListener());
        }
    }
}
