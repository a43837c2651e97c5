/*
 * Drives the settings screens under Robolectric against a new Backend for each test, signed in
 * during setUp and stopped in tearDown. Most tests launch a screen from a bare Activity through a
 * UIUtils helper and replay the captured intent into the real screen. They then click rows, fill
 * dialogs and check either the next started intent or what Api reads back from the server. Dialog
 * actions finish their work on the main looper, so the tests idle it before reading results. The
 * tests lose and regain the settings window's focus to make it show changed credentials.
 */
package com.cytetia.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cytetia.android.Backend;
import com.cytetia.android.R;
import com.cytetia.android.api.Api;
import com.cytetia.android.util.Prefs;
import com.cytetia.android.util.UIUtils;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * A new backend per test, so linked services and account fields never carry from one test to
     * the next.
     */
    private Backend b;

    @Before
    public void setUp() throws Exception {
        b = new Backend();
        // Signing in before any screen is built leaves an auth token in Prefs, which every later
        // Api call and the logout checks read.
        b.signIn("fb-settings");
    }

    @After
    public void tearDown() {
        // Runs even when a test fails; the server-down test has already stopped it, so stop is
        // called twice there.
        b.stop();
    }

    /**
     * Each call consumes one recorded launch, so two calls in a row read two successive starts; it
     * returns null when none is pending, which the beta test polls on.
     */
    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * The id must name a TextView or a subclass, otherwise the cast throws.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void linkedServicesConnectDisconnectAndLeadOn() {
        // The bare Activity is only a launcher whose started intent is captured, so the intent
        // UIUtils.goSettings builds is tested too.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        UIUtils.goSettings(from);
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, next(from)).setup();
        SettingsActivity settings = c.get();
        // Gives the window focus once, as on first display, before the credential rows are read.
        c.windowFocusChanged(true);
        String configure = settings.getString(R.string.settings_list_configure);
        // An unlinked service's row shows the configure text instead of an account name.
        assertEquals(configure, text(settings, R.id.twitter_credential));
        assertEquals(configure, text(settings, R.id.dropbox_credential));

        settings.findViewById(R.id.twitter).performClick();
        // Clicking an unlinked service starts the login screen, and its intent is replayed so the
        // extras it carries reach that screen.
        ServiceLoginActivity login = Robolectric.buildActivity(ServiceLoginActivity.class, next(settings)).setup().get();
        ((TextView) login.findViewById(R.id.login)).setText("alice");
        ((TextView) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.ok).performClick();
        // A login the server accepts closes the form; nothing goes back to settings on its own,
        // hence the focus toggle next.
        assertTrue(login.isFinishing());

        // Focus lost then regained makes the screen show the new login name, while another
        // unlinked service keeps the configure text.
        c.windowFocusChanged(false).windowFocusChanged(true);
        assertEquals("alice", text(settings, R.id.twitter_credential));
        assertEquals(configure, text(settings, R.id.tumblr_credential));

        // A linked row opens a confirmation dialog instead of the login form; its positive button
        // unlinks the service.
        settings.findViewById(R.id.twitter).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The unlink finishes through the main looper, so it is idled before focus is toggled to
        // refresh the row.
        shadowOf(Looper.getMainLooper()).idle();
        c.windowFocusChanged(false).windowFocusChanged(true);
        assertEquals(configure, text(settings, R.id.twitter_credential));

        // Each navigation row starts exactly one intent, read and consumed in click order.
        settings.findViewById(R.id.account_settings).performClick();
        assertEquals(SettingsAccountActivity.class.getName(), next(settings).getComponent().getClassName());
        settings.findViewById(R.id.about).performClick();
        assertEquals(SettingsAboutActivity.class.getName(), next(settings).getComponent().getClassName());
        settings.findViewById(R.id.logout).performClick();
        assertEquals(CreateFacebookConnectActivity.class.getName(), next(settings).getComponent().getClassName());
        // Logout clears the stored token as well as sending the user to the connect screen.
        assertNull(Prefs.getAuthToken(settings));
    }

    @Test
    public void accountIsReadEditedAndGetsACameraPicture() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        UIUtils.goAccountSettings(from);
        SettingsAccountActivity account = Robolectric.buildActivity(SettingsAccountActivity.class, next(from)).setup().get();
        // The first-name row shows the value the server holds for the freshly signed-in account.
        assertEquals("User", text(account, R.id.first_name_text));

        // Each edit is saved through its row's dialog before the next one, so the account JSON
        // read back must hold all three values.
        edit(account, R.id.first_name, "Ada");
        edit(account, R.id.email, "ada@example.com");
        edit(account, R.id.phone, "555 0100");
        JSONObject saved = new JSONObject(Api.getAccountSettings(Prefs.getAuthToken(account)).body);
        assertEquals("Ada", saved.getString("first_name"));
        assertEquals("ada@example.com", saved.getString("email"));
        assertEquals("555 0100", saved.getString("phone"));

        // The profile picture's dialog offers the camera on its positive button, which starts an
        // image capture intent.
        account.findViewById(R.id.profile_pic).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent capture = next(account);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Builds 64 opaque pixels; the shift by 8 leaves at most 24 bits, so the OR only sets
        // alpha, and i = 0 gives 0xff000000, opaque black.
        int[] colors = new int[64];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = 0xff000000 | (i * 0x9e3779b9 >>> 8);
        }
        // Pixels fill row by row, 8 to a row, so pixel (7, 7) is colors[63].
        Bitmap photo = Bitmap.createBitmap(colors, 8, 8, Bitmap.Config.ARGB_8888);
        // The bitmap comes back in the "data" extra, the form an image capture result takes when
        // no output file is given.
        shadowOf(account).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // The saved picture field is a URL, fetched and decoded to check what was uploaded.
        String picture = new JSONObject(Api.getAccountSettings(Prefs.getAuthToken(account)).body).getString("picture");
        Bitmap uploaded;
        try (InputStream in = new URL(picture).openStream()) {
            uploaded = BitmapFactory.decodeStream(in);
        }
        // The last pixel matching colors[63] shows the decoded upload is the captured image rather
        // than a blank or a default.
        assertEquals(colors[63], uploaded.getPixel(7, 7));

        // Logout from the account screen leads to the same connect screen as from settings.
        account.findViewById(R.id.logout).performClick();
        assertEquals(CreateFacebookConnectActivity.class.getName(), next(account).getComponent().getClassName());
    }

    @Test
    public void serviceLoginTheServerRefusesKeepsTheForm() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // Opens the login form directly for service 103, bypassing the settings screen.
        UIUtils.goServiceLogin(from, 103);
        ServiceLoginActivity login = Robolectric.buildActivity(ServiceLoginActivity.class, next(from)).setup().get();
        ((TextView) login.findViewById(R.id.login)).setText("bob@example.com");
        // Only a login is entered; the server refuses it, so the form stays open, a toast reports
        // the failure and no account name is stored for that service.
        login.findViewById(R.id.ok).performClick();
        assertFalse(login.isFinishing());
        assertEquals(login.getString(R.string.service_login_failed), ShadowToast.getTextOfLatestToast());
        assertNull(Api.serviceGetAccountName(Prefs.getAuthToken(login), 103));
    }

    @Test
    public void accountSettingsWithTheServerDownShowAnError() {
        // Stopping the backend before the screen loads makes its settings read fail.
        b.stop();
        SettingsAccountActivity account = Robolectric.buildActivity(SettingsAccountActivity.class).setup().get();
        assertEquals("Error reading settings", ShadowToast.getTextOfLatestToast());
        // With the server down, an edit still updates the row's shown text.
        edit(account, R.id.last_name, "Lovelace");
        assertEquals("Lovelace", text(account, R.id.last_name_text));
    }

    @Test
    public void aboutRowsOpenTheirPagesFeedbackAndVersion() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        UIUtils.goAbout(from);
        SettingsAboutActivity about = Robolectric.buildActivity(SettingsAboutActivity.class, next(from)).setup().get();
        // The version row shows "1.0", the same string the feedback subject must contain.
        assertEquals("1.0", text(about, R.id.version));
        // Parallel arrays: row i must open a view intent whose URI ends in pages[i].
        int[] rows = { R.id.faq, R.id.privacy, R.id.tos };
        String[] pages = { "frequently_asked_questions", "privacy_policy", "terms_of_service" };
        for (int i = 0; i < rows.length; i++) {
            about.findViewById(rows[i]).performClick();
            Intent page = next(about);
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals(pages[i], page.getData().getLastPathSegment());
        }
        about.findViewById(R.id.feedback).performClick();
        // The started intent wraps the mail intent in EXTRA_INTENT, as a chooser does, so the mail
        // intent is taken out of it.
        Intent mail = next(about).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("1.0"));
    }

    @Test
    public void newerBetaVersionShowsItsNotesAndUpgrades() throws Exception {
        // The server offers beta version 2 with notes and a download URL; betaContinue false makes
        // the offer one the user cannot decline.
        b.server.betaVersion = 2;
        b.server.betaNotes = "Faster uploads";
        b.server.betaUrl = "http://downloads.example/cytetia-2.apk";
        b.server.betaContinue = false;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Intent offer = null;
        // The check runs off the main thread, so this polls up to 100 times at 50 ms, about 5 s,
        // idling the looper so the posted launch can happen; if nothing starts, offer stays null
        // and the next line throws.
        for (int i = 0; i < 100 && offer == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            offer = next(settings);
        }
        assertEquals(BetaUpgradeActivity.class.getName(), offer.getComponent().getClassName());
        BetaUpgradeActivity upgrade = Robolectric.buildActivity(BetaUpgradeActivity.class, offer).setup().get();
        assertEquals("Faster uploads", text(upgrade, android.R.id.message));
        // With continue off the decline button is hidden.
        assertEquals(View.GONE, upgrade.findViewById(R.id.dont_upgrade).getVisibility());
        upgrade.findViewById(R.id.upgrade).performClick();
        // Upgrading opens the offered URL and closes the offer screen.
        assertEquals(Uri.parse(b.server.betaUrl), next(upgrade).getData());
        assertTrue(upgrade.isFinishing());

        // The same offer intent with the continue extra set shows the form the user may decline,
        // and declining also closes it.
        offer.putExtra(BetaUpgradeActivity.EXTRA_CONTINUE, true);
        BetaUpgradeActivity optional = Robolectric.buildActivity(BetaUpgradeActivity.class, offer).setup().get();
        optional.findViewById(R.id.dont_upgrade).performClick();
        assertTrue(optional.isFinishing());
    }

    /**
     * Clicks a row, types into the dialog whose custom view is the EditText itself, confirms, then
     * idles the looper so the save has run before the caller reads the server or the row.
     */
    private static void edit(Activity a, int row, String value) {
        a.findViewById(row).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
