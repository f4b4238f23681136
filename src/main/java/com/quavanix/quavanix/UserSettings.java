/*
 * Shows the notification-sound settings screen and reacts to its entries. onCreate loads the
 * preference XML and wires five entries to handleSoundSetting with an action string, plus an about
 * entry that shows the version name. A reset writes the bundled sounds under four preference keys.
 * On Android O and later it also rebuilds four notification channels whose ids end in a numeric
 * suffix stored under "channelId"; the suffix changes on each reset because an app cannot change a
 * channel's sound once the channel exists. The other actions open the system settings for one
 * channel on O and later, or a ringtone picker on older releases; onActivityResult stores the
 * picked sound under the key that matches the request code.
 */
package com.quavanix.quavanix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Objects;

public class UserSettings extends PreferenceActivity {
    /**
     * Set in onCreate to the system default notification sound. The picker branch uses it as a
     * fallback and overwrites it with the sound it shows.
     */
    private Uri defaultSoundUri;
    /**
     * Default shared preferences: the four sound URIs and the "channelId" suffix.
     */
    private SharedPreferences prefs;
    /**
     * Taken fresh from prefs.edit() before each batch of writes.
     */
    private SharedPreferences.Editor prefsEditor;
    private static final FirebaseCrashlytics logger = FirebaseCrashlytics.getInstance();

    /**
     * action is "reset", "visit", "letter", "comunicado" or "outras". Needs prefs and
     * defaultSoundUri from onCreate. On O and later, any other value opens channel settings with
     * no channel id; before O it does nothing.
     */
    private void handleSoundSetting(String action){
        if(action.equals("reset")){
            prefsEditor = prefs.edit();

            prefsEditor.putString("soundLetter", Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE+"://"+getPackageName() + "/" +R.raw.letter).toString());
            prefsEditor.putString("soundVisit", Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE+"://"+getPackageName() + "/" + R.raw.vistor).toString());
            prefsEditor.putString("soundComunicado", Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE+"://"+getPackageName() + "/" +R.raw.letter).toString());
            prefsEditor.putString("soundOutras", Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE+"://"+getPackageName() + "/" +R.raw.letter).toString());

            // apply updates the in-memory values at once, so the getString calls below already see
            // these sounds while the disk write finishes later.
            prefsEditor.apply();

            //CREATE CHANNELS IF OS >=  O
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

                // Empty if no reset has happened on O or later.
                String posfix = prefs.getString("channelId", "");
                // suffix of the channels being replaced
                String oldPosfix = "";

                //create posfix or increment by one
                if(posfix.isEmpty()){
                    // First reset: the new suffix is "0" and oldPosfix stays "", so the deletes
                    // below target the ids with no suffix.
                    posfix = Integer.valueOf(0).toString();

                    prefsEditor = prefs.edit();
                    prefsEditor.putString("channelId", posfix);
                    prefsEditor.apply();

                }else{
                    String aux = posfix;
                    // Example: a stored "3" gives new suffix "4" and old suffix "3", so channels
                    // ending in 3 are deleted and channels ending in 4 are created. The stored
                    // value must parse as an int.
                    posfix = Integer.valueOf(Integer.parseInt(aux)+1).toString();
                    oldPosfix = Integer.valueOf(Integer.parseInt(aux)).toString();

                    prefsEditor = prefs.edit();
                    prefsEditor.putString("channelId", posfix);
                    prefsEditor.apply();
                }

                //CREATE LETTER CHANNEL
                NotificationChannel nLetter = new NotificationChannel(getString(R.string.correio_notification_channel_id)+posfix,"Quavanix Correio", NotificationManager.IMPORTANCE_HIGH);

                // Fallback only if the key is missing; the reset above has just written it.
                Uri aux = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE+"://"+getPackageName() + "/" +R.raw.letter);

                // Marks the sound as a notification event on the notification stream.
                nLetter.setSound(Uri.parse(prefs.getString("soundLetter", aux.toString())), new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .build());
                nLetter.enableVibration(true);
                nLetter.enableVibration(true);
                nLetter.enableLights(true);
                nLetter.setBypassDnd(true);
                nLetter.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                // Bubbles exist only from Android Q.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    nLetter.setAllowBubbles(true);
                }
                //end letter channel

                //CREATE VISIT CHANNEL
                NotificationChannel nVisit = new NotificationChannel(getString(R.string.visit_notification_channel_id)+posfix,"Quavanix Visita", NotificationManager.IMPORTANCE_HIGH);

                aux = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE+"://"+getPackageName() + "/" + R.raw.vistor);

                nVisit.setSound(Uri.parse(prefs.getString("soundVisit", aux.toString())), new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .build());
                nVisit.enableVibration(true);
                nVisit.enableLights(true);
                nVisit.setBypassDnd(true);
                nVisit.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    nVisit.setAllowBubbles(true);
                }
                //end visit channel

                //CREATE COMUNICADO CHANNEL
                NotificationChannel nComunicado = new NotificationChannel(getString(R.string.comunicado_notification_channel_id)+posfix,"Quavanix Comunicados", NotificationManager.IMPORTANCE_HIGH);

                aux = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE+"://"+getPackageName() + "/" +R.raw.letter);

                nComunicado.setSound(Uri.parse(prefs.getString("soundComunicado", aux.toString())), new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .build());
                nComunicado.enableVibration(true);
                nComunicado.enableVibration(true);
                nComunicado.enableLights(true);
                nComunicado.setBypassDnd(true);
                nComunicado.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    nComunicado.setAllowBubbles(true);
                }
                //end comunicado channel

                //CREATE OUTRAS CHANNEL
                NotificationChannel nOutras = new NotificationChannel(getString(R.string.outras_notification_channel_id)+posfix,"Quavanix Outras", NotificationManager.IMPORTANCE_DEFAULT);

                aux = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE+"://"+getPackageName() + "/" +R.raw.letter);

                nOutras.setSound(Uri.parse(prefs.getString("soundOutras", aux.toString())), new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .build());
                nOutras.enableVibration(true);
                nOutras.enableVibration(true);
                nOutras.enableLights(true);
                nOutras.setBypassDnd(true);
                nOutras.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                    nOutras.setAllowBubbles(true);
                }
                //end outras channel

                NotificationManager nm = getSystemService(NotificationManager.class);
                // Each old channel is deleted before its replacement is created. The new id
                // differs by suffix, so the new sound takes effect rather than the old channel's
                // settings.
                nm.deleteNotificationChannel(getString(R.string.correio_notification_channel_id)+oldPosfix);
                Objects.requireNonNull(nm).createNotificationChannel(nLetter);
                nm.deleteNotificationChannel(getString(R.string.visit_notification_channel_id)+oldPosfix);
                nm.createNotificationChannel(nVisit);
                nm.deleteNotificationChannel(getString(R.string.comunicado_notification_channel_id)+oldPosfix);
                nm.createNotificationChannel(nComunicado);
                nm.deleteNotificationChannel(getString(R.string.outras_notification_channel_id)+oldPosfix);
                nm.createNotificationChannel(nOutras);
            }

            // Shown on every reset, on any Android version.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.configuartion_reset), Toast.LENGTH_SHORT).show();

        }else{
            // From O the sound belongs to the channel, so the system settings page for that
            // channel is opened. The id must use the same suffix as the last reset.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent aux = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    aux.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    // "" if no reset has run, which gives the ids with no suffix.
                    String posfix = prefs.getString("channelId", "");
                    if(action.equals("visit")){
                        aux.putExtra(Settings.EXTRA_CHANNEL_ID, getString(R.string.visit_notification_channel_id)+posfix);
                    }else if(action.equals("letter")){
                        aux.putExtra(Settings.EXTRA_CHANNEL_ID, getString(R.string.correio_notification_channel_id)+posfix);

                    }else if(action.equals("comunicado")){
                        aux.putExtra(Settings.EXTRA_CHANNEL_ID, getString(R.string.comunicado_notification_channel_id)+posfix);
                    }else if(action.equals("outras")){
                        aux.putExtra(Settings.EXTRA_CHANNEL_ID, getString(R.string.outras_notification_channel_id)+posfix);
                    }
                    startActivity(aux);
            }else{
                // Before O the sound is app-managed. The picker is preselected with the stored
                // sound, and request codes 1 to 4 tell onActivityResult which key to update.
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
                switch (action) {
                    case "visit":
                        // The assignment also makes defaultSoundUri the last sound shown, which
                        // then becomes the fallback for any key that is still unset.
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, defaultSoundUri = Uri.parse(prefs.getString("soundVisit", defaultSoundUri.toString())));
                        startActivityForResult(intent, 1);
                        break;
                    case "letter":
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, defaultSoundUri = Uri.parse(prefs.getString("soundLetter", defaultSoundUri.toString())));
                        startActivityForResult(intent, 2);
                        break;
                    case "comunicado":
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, defaultSoundUri = Uri.parse(prefs.getString("soundComunicado", defaultSoundUri.toString())));
                        startActivityForResult(intent, 3);
                        break;
                    case "outras":
                        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, defaultSoundUri = Uri.parse(prefs.getString("soundOutras", defaultSoundUri.toString())));
                        startActivityForResult(intent, 4);
                        break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        switch (requestCode) {
            case 1 : {
                if (resultCode == RESULT_OK) {
                    Uri uri = result.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (uri != null) {
                        prefsEditor = prefs.edit();
                        prefsEditor.putString("soundVisit", uri.toString());
                        // apply writes asynchronously, while the cases below use commit, which
                        // writes synchronously. Both are visible to the next read.
                        prefsEditor.apply();
                    }
                }
                break;
            }
            case 2 : {
                if (resultCode == RESULT_OK) {
                    Uri uri = result.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (uri != null) {
                        prefsEditor = prefs.edit();
                        prefsEditor.putString("soundLetter", uri.toString());
                        prefsEditor.commit();
                    }
                }
                break;
            }
            case 3 : {
                if (resultCode == RESULT_OK) {
                    Uri uri = result.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (uri != null) {
                        prefsEditor = prefs.edit();
                        prefsEditor.putString("soundComunicado", uri.toString());
                        prefsEditor.commit();
                    }
                }
                break;
            }
            case 4 : {
                if (resultCode == RESULT_OK) {
                    Uri uri = result.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (uri != null) {
                        prefsEditor = prefs.edit();
                        prefsEditor.putString("soundOutras", uri.toString());
                        prefsEditor.commit();
                    }
                }
                break;
            }
        }
        // Called after the switch for every request code, including unknown ones.
        super.onActivityResult(requestCode, resultCode, result);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findPreference calls below, which look up entries this XML defines.
        addPreferencesFromResource(R.xml.settings);

        // prefs and defaultSoundUri are set here, before any click listener can call
        // handleSoundSetting.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
        defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Keys come from string resources and must match the XML, or the listener setup below
        // fails on a null preference.
        Preference vSound = findPreference(getString(R.string.sound_new_visit));
        Preference lSound = findPreference(getString(R.string.sound_new_letter));
        Preference cSound = findPreference(getString(R.string.sound_new_counicado));
        Preference oSound = findPreference(getString(R.string.sound_new_outras));
        Preference sReset = findPreference(getString(R.string.sound_reset));

        // Returning true marks each click as handled.
        sReset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                handleSoundSetting("reset");
                return true;
            }
        });

        vSound.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                handleSoundSetting("visit");
                return true;
            }
        });

        lSound.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                handleSoundSetting("letter");
                return true;
            }
        });

        cSound.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                handleSoundSetting("comunicado");
                return true;
            }
        });

        oSound.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                handleSoundSetting("outras");
                return true;
            }
        });

        Preference about = findPreference(getString(R.string.action_about));
        // Shows the installed version name. If the lookup fails, the exception goes to Crashlytics
        // and the toast appears without a version.
        about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // Flags 0 requests only the basic package info, which includes versionName.
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    String version = pInfo.versionName;
                    Toast.makeText(getApplicationContext(), "Quavanix versão " + version, Toast.LENGTH_SHORT).show();
                }catch(Exception e){
                    logger.recordException(e);
                    logger.log(e.getMessage());
                    Toast.makeText(getApplicationContext(), "Quavanix versão ", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });
    }
}
