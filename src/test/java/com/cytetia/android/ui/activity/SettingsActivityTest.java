/*
 * Exercises SettingsActivity against a Backend whose server settings offer two sharing services,
 * with an account created and logged in through AccountApi in setUp. Tests change preferences by
 * clicking them, opening their dialogs and pressing dialog buttons. They then wait with
 * Backend.await until UserSession's current user or the server's account settings reflect the
 * change. Other tests cover a refused change reported by a toast, linking and unlinking the first
 * sharing service through FacebookLoginActivity, and logging out; the Facebook session is cleared
 * and the backend stopped after each test.
 */
package com.cytetia.android.ui.activity;

import static com.cytetia.android.Backend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.cytetia.android.Backend;
import com.cytetia.android.api.AccountApi;
import com.cytetia.android.api.Api;
import com.cytetia.android.api.ApiException;
import com.cytetia.android.model.TaggableUser;
import com.cytetia.android.utils.DeviceSupport;
import com.cytetia.android.utils.Preferences;
import com.cytetia.android.utils.UserSession;
import com.cytetia.android.utils.ShareServices;
import com.facebook.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The newer settings screen against the stand-in server, for Ann Lee, signed in with her email. The
 * server offers sharing to Facebook and Twitter.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Backend b;
    private String token;
    /**
     * Rebuilt inside a test when a setting needs a fresh screen; the helpers always act on
     * whichever one is current.
     */
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        b = new Backend();
        // Put in before Preferences.init, so that loading the settings can bring in the share
        // services.
        b.server.settings.put("share_services", Arrays.asList("facebook", "twitter"));
        Preferences.init();
        // Settings the app's start may have stored before this was put count as loaded too.
        await(() -> Preferences.getJsonArray("share_services", null) != null);
        // Runs after the await, so ShareServices reads share_services once they are in
        // Preferences.
        ShareServices.load();
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("user[email]", "ann@example.com");
        fields.put("user[first_name]", "Ann");
        fields.put("user[last_name]", "Lee");
        fields.put("user[password]", "pass1");
        Api.createAccount(fields);
        AccountApi.login("ann@example.com", "pass1");
        // Login completes asynchronously, so the token is read only after UserSession reports that
        // the user is logged in.
        await(UserSession::isLoggedIn);
        token = UserSession.getToken();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Clears any Facebook session opened by the link test so it does not leak into the next
        // test.
        Session.setActiveSession(null);
        b.stop();
    }

    @Test
    public void eachKindOfSettingReachesTheServerOrStaysStored() throws Exception {
        EditTextPreference firstName = (EditTextPreference) open("account.first.name");
        firstName.getEditText().setText("Mary");
        // The positive button saves the text; the await polls the session user until the server
        // has accepted the new first name.
        answer(firstName, AlertDialog.BUTTON_POSITIVE);
        await(() -> "Mary".equals(user().getFirstName()));
        assertEquals("Mary", pref("account.first.name").getSummary());

        open("account.relationship");
        // Item 3 of the relationship list is saved as relationship 3, which the session user names
        // "Married"; the final server check reads 3.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        await(() -> "Married".equals(user().getRelationshipName()));
        assertEquals("Married", pref("account.relationship").getSummary());

        // Confirming the date dialog unchanged saves today's date, which the server keeps as
        // yyyy-MM-dd (US locale), while the summary shows the user's own date text.
        answer((DialogPreference) open("account.dob"), AlertDialog.BUTTON_POSITIVE);
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        await(() -> today.equals(user().getBirthday()));
        assertEquals(user().getDateOfBirthText(), pref("account.dob").getSummary());

        // Unchecking the new-like box sets like_your_video to false in the user's notification
        // settings.
        click("notification.new.like");
        await(() -> !user().getNotificationSettings().optBoolean("like_your_video"));
        // Choosing approve-all sets approval mode 2 and unchecks the manual-approval box.
        click("privacy.approve.all");
        await(() -> user().getApprovalMode() == 2);
        assertFalse(((CheckBoxPreference) pref("privacy.manually.approve")).isChecked());

        // The profile picture, from the gallery.
        click("account.pic");
        // Item 1 of the picture dialog is the gallery choice, which starts an ACTION_GET_CONTENT
        // intent.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File photo = new File(app.getFilesDir(), "photo.png");
        // Writes a real 8x8 PNG so the activity has an image file to read and upload.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returns the file's Uri as the gallery result; once the session's picture URL ends with
        // "/1.png", the server's settings must hold the same URL.
        shadowOf(settings).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        await(() -> user().getPictureUrl().endsWith("/1.png"));
        assertEquals(user().getPictureUrl(), new JSONObject(Api.getAccountSettings(token).body).getString("picture"));

        // The vintage filters, on a device with OpenGL ES 2: the box's own value.
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        // The device configuration has to be in place before the screen is built, so the activity
        // is rebuilt right after.
        shadowOf(app.getSystemService(android.app.ActivityManager.class)).setDeviceConfigurationInfo(gl);
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click("camera_settings.vintage_filters");
        assertTrue(DeviceSupport.isVintageFiltersEnabled());
        // Rebuilding again checks that the box is restored from its stored value and not only from
        // the old screen's state.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(((CheckBoxPreference) pref("camera_settings.vintage_filters")).isChecked());

        // One read from the server confirms that each earlier change was saved there, not only in
        // the session user.
        JSONObject saved = new JSONObject(Api.getAccountSettings(token).body);
        assertEquals("Mary", saved.getString("first_name"));
        assertEquals(3, saved.getInt("relationship"));
        assertEquals(today, saved.getString("birthday"));
        assertFalse(saved.getJSONObject("notification_settings").getBoolean("like_your_video"));
        assertEquals(2, saved.getInt("approval_mode"));
    }

    @Test
    public void refusedSettingShowsWhyAndKeepsTheOldValue() throws Exception {
        assertEquals("ann@example.com", pref("account.email").getSummary());
        EditTextPreference email = (EditTextPreference) open("account.email");
        email.getEditText().setText("nope");
        answer(email, AlertDialog.BUTTON_POSITIVE);
        // The refusal reaches the UI as a toast that carries the server's error text for the
        // field.
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Your change could not be saved: user[email] is not an email address",
                ShadowToast.getTextOfLatestToast());
        assertEquals("ann@example.com", pref("account.email").getSummary());
        // The dialog is closed even though the change failed.
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
        assertEquals("ann@example.com", new JSONObject(Api.getAccountSettings(token).body).getString("email"));
    }

    @Test
    public void linkAndUnlinkASharingService() throws Exception {
        PreferenceCategory sharing = (PreferenceCategory) pref("settings.sharing");
        // The sharing category lists the services in the server's order, so the first is facebook.
        Preference facebook = sharing.getPreference(0);
        assertEquals("facebook", facebook.getTitle());
        assertEquals("Click to connect", facebook.getSummary());

        // An unlinked service starts FacebookLoginActivity; after that activity is built, the
        // summary turns to the linked account's name, and the server reports the same name.
        facebook.performClick(settings.getPreferenceScreen());
        Intent login = shadowOf(settings).getNextStartedActivity();
        assertEquals(FacebookLoginActivity.class.getName(), login.getComponent().getClassName());
        Robolectric.buildActivity(FacebookLoginActivity.class, login).setup();
        await(() -> "Ann Lee".equals(sharing.getPreference(0).getSummary()));
        assertEquals("Ann Lee", Api.serviceGetAccountName(token, 100));

        // A linked service asks for confirmation first; the positive button unlinks it, after
        // which the server has no account name.
        sharing.getPreference(0).performClick(settings.getPreferenceScreen());
        assertEquals("Are you sure you want to log out from facebook?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> "Click to connect".equals(sharing.getPreference(0).getSummary()));
        assertNull(Api.serviceGetAccountName(token, 100));
    }

    @Test
    public void logOut() throws Exception {
        // Logout finishes the screen and clears the session at once; the LaunchActivity start is
        // seen only after the main looper is idled.
        click("account.logout");
        assertTrue(settings.isFinishing());
        assertFalse(UserSession.isLoggedIn());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LaunchActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Polls until a user request with the old token fails with status 401; a success or any
        // other error status keeps it polling.
        await(() -> {
            try {
                Api.getPrivateUser(token);
                return false;
            } catch (ApiException e) {
                return e.response.status == 401;
            }
        });
    }

    private Preference pref(String key) {
        return settings.findPreference(key);
    }

    private void click(String key) {
        pref(key).performClick(settings.getPreferenceScreen());
    }

    /** A dialog preference, its dialog open. */
    private Preference open(String key) {
        click(key);
        // Idles so the preference's dialog is showing before the preference is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return pref(key);
    }

    private static void answer(DialogPreference preference, int button) {
        ((AlertDialog) preference.getDialog()).getButton(button).performClick();
        // Idles so the click's listeners and any work they post have run before the caller checks
        // the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TaggableUser user() {
        // Read again on every call, since the tests poll the session's user for server-side
        // changes to appear.
        return UserSession.getCurrentUser();
    }
}
