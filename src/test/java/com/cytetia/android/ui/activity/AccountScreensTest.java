/*
 * Runs the account screens under Robolectric against a Backend made before each test and stopped
 * after it. Each test opens a screen by building the activity named in the intent the previous
 * screen started. It fills fields, presses the keyboard's Done key or a button, and polls with
 * await until the asynchronous outcome shows. Setup loads the app's settings from the server
 * before any screen is built. Accounts are made straight through Api, so each test starts from a
 * known server state. Every success is checked three ways: Prefs and UserSession must hold the
 * same token and user, and the server must answer for that token with the same user.
 */
package com.cytetia.android.ui.activity;

import static com.cytetia.android.Backend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.Window;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.cytetia.android.Backend;
import com.cytetia.android.R;
import com.cytetia.android.api.AccountApi;
import com.cytetia.android.api.Api;
import com.cytetia.android.util.Prefs;
import com.cytetia.android.utils.Preferences;
import com.cytetia.android.utils.UserSession;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** The newer sign-in, sign-up and password screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * The Robolectric application, whose shadow records the activities started through it;
     * started() and launch() consume that record.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend b;

    @Before
    public void setUp() throws Exception {
        // Built before every test and stopped in tearDown, so each test gets its own Backend.
        b = new Backend();
        // As at the app's start with the server up: the settings come from the server.
        Preferences.init();
        // Blocks until Preferences reports the settings loaded, so every screen the test builds
        // afterwards reads loaded settings.
        await(Preferences::isLoaded);
    }

    @After
    public void tearDown() {
        // @After runs even when the test fails, so the Backend made in setUp is stopped either
        // way.
        b.stop();
    }

    @Test
    public void signUpWithEmail() throws Exception {
        // landing taps the register link, and open checks that the intent names SignupActivity
        // before building it.
        SignupActivity signup = open(landing(R.id.register_link), SignupActivity.class);
        type(signup, R.id.email, "ann@example.com");
        type(signup, R.id.first_name, "Ann");
        type(signup, R.id.last_name, "Lee");
        type(signup, R.id.password, "secret");
        type(signup, R.id.phone, "555 0100");
        // Done on the phone field, the last of the form, is what sends it.
        done(signup, R.id.phone);
        // The signup screen finishes once the account is made, so polling isFinishing waits out
        // the request.
        await(signup::isFinishing);
        // The expected name "Ann Lee" joins the first and last name typed above.
        assertSignedIn("Ann Lee");
    }

    @Test
    public void signUpWithEmptyPasswordShowsTheError() throws Exception {
        SignupActivity signup = open(landing(R.id.register_link), SignupActivity.class);
        type(signup, R.id.email, "ann@example.com");
        type(signup, R.id.first_name, "Ann");
        // Password, last name and phone are left empty before Done is pressed on the phone field.
        done(signup, R.id.phone);
        // The refusal is reported in an alert dialog, so the test polls until one exists.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The dialog shows this generic message rather than one naming the empty field.
        assertEquals("Unknown account creation error",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The loading spinner is hidden again after the failure.
        assertEquals(View.GONE, signup.findViewById(R.id.loading_spinner_container).getVisibility());
        assertFalse(UserSession.isLoggedIn());
    }

    @Test
    public void signInWithEmail() throws Exception {
        // The account exists on the server but is signed out, so only the login screen can sign it
        // in.
        account("bo@example.com", "Bo", "pass1");
        LoginActivity login = open(landing(R.id.already_an_account_link), LoginActivity.class);
        type(login, R.id.email, "bo@example.com");
        type(login, R.id.password, "pass1");
        done(login, R.id.password);
        await(UserSession::isLoggedIn);
        assertSignedIn("Bo");
        // After sign-in the app goes on to LaunchActivity; started() searches the activities
        // started through the application.
        assertNotNull(started(LaunchActivity.class));
    }

    @Test
    public void signInWithWrongPasswordStaysSignedOut() throws Exception {
        account("bo@example.com", "Bo", "pass1");
        LoginActivity login = open(landing(R.id.already_an_account_link), LoginActivity.class);
        type(login, R.id.email, "bo@example.com");
        type(login, R.id.password, "wrong");
        done(login, R.id.password);
        // Done sets loginInProgress at once, before the answer comes, so it is still true when
        // read straight after.
        assertTrue(login.loginInProgress);
        // The flag clearing is how this test knows the refused request came back, since no dialog
        // is awaited.
        await(() -> !login.loginInProgress);
        assertEquals(View.GONE, login.findViewById(R.id.loading_spinner_container).getVisibility());
        assertFalse(UserSession.isLoggedIn());
    }

    @Test
    public void signInWithFacebook() throws Exception {
        // Facebook sign-in starts from the sign-up screen's Facebook button.
        SignupActivity signup = open(landing(R.id.register_link), SignupActivity.class);
        // Once built, FacebookLoginActivity signs in with no further taps; the test only waits.
        FacebookLoginActivity facebook = open(click(signup, R.id.fb_login_button), FacebookLoginActivity.class);
        await(UserSession::isLoggedIn);
        // assertSignedIn also asks the server, so "User 1" is the name the server holds for this
        // Facebook account.
        assertSignedIn("User 1");
        assertTrue(UserSession.getInstance().isSocialLogin());
        // The token of the active Facebook session must be the one stored on the user under the
        // "facebook" service.
        assertEquals(com.facebook.Session.getActiveSession().getAccessToken(),
                UserSession.getCurrentUser().getServiceToken("facebook").getString("access_token"));
        // The session holds the publish_stream permission as well.
        assertTrue(com.facebook.Session.getActiveSession().getPermissions().contains("publish_stream"));
        // Unlike the failure cases, the spinner stays visible after a Facebook sign-in.
        assertEquals(View.VISIBLE, facebook.findViewById(R.id.loading_spinner_container).getVisibility());
    }

    @Test
    public void passwordResetSendsAgainAfterARefusedAddress() throws Exception {
        account("bo@example.com", "Bo", "pass1");
        LoginActivity login = open(landing(R.id.already_an_account_link), LoginActivity.class);
        NewPasswordActivity reset = open(click(login, R.id.forgot_password), NewPasswordActivity.class);
        type(reset, R.id.email, "nobody@example.com");
        done(reset, R.id.email);
        // The spinner returning to GONE marks the end of each request, so the second address is
        // sent only after the first has been answered.
        await(() -> reset.findViewById(R.id.loading_spinner_container).getVisibility() == View.GONE);
        type(reset, R.id.email, "bo@example.com");
        done(reset, R.id.email);
        await(() -> reset.findViewById(R.id.loading_spinner_container).getVisibility() == View.GONE);
        assertEquals("[bo@example.com]", b.server.passwordResets().toString());
    }

    @Test
    public void changePassword() throws Exception {
        signedIn("bo@example.com", "Bo", "pass1");
        // Built without an intent after signedIn; the screen works from the current session.
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // The old-password field is shown for this email account.
        assertEquals(View.VISIBLE, change.findViewById(R.id.old_password).getVisibility());
        type(change, R.id.old_password, "pass1");
        type(change, R.id.new_password, "pass2");
        // The action bar's check item, as the window's menu holds it.
        RoboMenu menu = new RoboMenu(change);
        // onCreatePanelMenu fills the RoboMenu as the window would, so the check item exists to
        // click; it must return true for the menu to count as shown.
        assertTrue(change.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
        ((RoboMenuItem) menu.findItem(R.id.menu_check)).click();
        // The screen finishes once the change has gone through.
        await(change::isFinishing);
        // Signing in through Api with the new password proves the server took it; assertSignedIn
        // then checks the session is still the same user.
        assertNotNull(Api.loginWithEmail("bo@example.com", "pass2").auth_token);
        assertSignedIn("Bo");
    }

    @Test
    public void changePasswordSendsNothingWithoutTheNewOne() throws Exception {
        signedIn("bo@example.com", "Bo", "pass1");
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        type(change, R.id.old_password, "pass1");
        // checkClicked is called directly, with null for the item; with the new password empty it
        // returns false.
        assertFalse(change.checkClicked(null));
        assertEquals(View.GONE, change.findViewById(R.id.loading_spinner_container).getVisibility());
        // The old password still signs in, so no change reached the server.
        assertNotNull(Api.loginWithEmail("bo@example.com", "pass1").auth_token);
    }

    @Test
    public void confirmName() throws Exception {
        signedIn("ann@example.com", "Ann", "pass1");
        NameValidationActivity names = Robolectric.buildActivity(NameValidationActivity.class).setup().get();
        // The name field starts filled with the current name, "Ann".
        assertEquals("Ann", ((TextView) names.findViewById(R.id.name)).getText().toString());
        type(names, R.id.name, "Mary Ann Lee");
        click(names, R.id.continue_button);
        // The screen finishes as soon as Continue is tapped, before the server answers; the name
        // update is awaited after.
        assertTrue(names.isFinishing());
        await(() -> "Mary Ann Lee".equals(UserSession.getCurrentUser().getName()));
        // The server's last_name is everything after the first word of "Mary Ann Lee", that is
        // "Ann Lee".
        assertEquals("Ann Lee", Api.getPrivateUser(UserSession.getToken()).user.last_name);
        assertSignedIn("Mary Ann Lee");
        assertNotNull(started(LaunchActivity.class));
    }

    @Test
    public void accountCreatingStepsFindFriendsThenGoHome() throws Exception {
        // A second server user; its urlkey is the one Ann follows, giving the single friend that
        // step 3 counts.
        String friend = Api.getPrivateUser(b.newUser("fb-friend")).user.urlkey;
        signedIn("ann@example.com", "Ann", "pass1");
        // The follow is made before the steps screen is built, so its friend search finds it.
        Api.followUser(UserSession.getToken(), friend);
        AccountCreatingSpinnerActivity steps =
                Robolectric.buildActivity(AccountCreatingSpinnerActivity.class).setup().get();
        TextView friends = (TextView) steps.findViewById(R.id.step_3);
        // Step 3's text ends with the count found, "Found 1!" for one follow.
        await(() -> friends.getText().toString().equals("Finding friends... Found 1!"));
        assertEquals(View.VISIBLE, steps.findViewById(R.id.step_3_check).getVisibility());
        // By then step 1's check is fully opaque: alpha 1 with zero tolerance.
        assertEquals(1f, steps.findViewById(R.id.step_1_check).getAlpha(), 0f);
        // The screen finishes by itself after the steps and starts MainActivity.
        await(() -> steps.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(steps).getNextStartedActivity().getComponent().getClassName());
        assertSignedIn("Ann");
    }

    @Test
    public void newFacebookAccountShowsItsSetUpThenGoesHome() throws Exception {
        // The server's setUpMillis is raised to 3000; the test then finds the account unregistered
        // right after sign-in, and the steps screen still open once step 1 is checked.
        b.server.setUpMillis = 3000;
        SignupActivity signup = open(landing(R.id.register_link), SignupActivity.class);
        open(click(signup, R.id.fb_login_button), FacebookLoginActivity.class);
        await(UserSession::isLoggedIn);
        // A fresh Facebook account is not registered yet, so the launch below leads to the steps
        // screen rather than home.
        assertFalse(UserSession.getCurrentUser().isRegistered());
        AccountCreatingSpinnerActivity steps = open(launch(), AccountCreatingSpinnerActivity.class);
        assertEquals("Creating account...", ((TextView) steps.findViewById(R.id.step_1)).getText().toString());
        await(() -> steps.findViewById(R.id.step_1_check).getVisibility() == View.VISIBLE);
        // Step 1 being checked does not end the screen.
        assertFalse(steps.isFinishing());
        await(steps::isFinishing);
        // open asserts the next screen is MainActivity and builds it.
        open(shadowOf(steps).getNextStartedActivity(), MainActivity.class);
        await(() -> UserSession.getCurrentUser().isRegistered());
        // Once the account is registered, a new launch goes straight to MainActivity.
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());

        // Signed out as the settings' Log out does, then in again with the same Facebook token.
        String facebookToken = com.facebook.Session.getActiveSession().getAccessToken();
        UserSession.logout();
        // The same Facebook token and "3600" sign the user in again through AccountApi, with no
        // screen involved.
        AccountApi.createFacebookAccount(facebookToken, "3600");
        await(UserSession::isLoggedIn);
        // The returning user is registered already, so the launch skips the steps screen.
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }

    /** Starts the app at LaunchActivity; the screen it goes on to. */
    private Intent launch() {
        // Drains every intent the earlier screens started through the application, so the next
        // started() call sees only intents started from now on.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the screens started before
        }
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // 1.5 seconds of main-looper time are run, and LaunchActivity must have finished within
        // them.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        assertTrue(launch.isFinishing());
        // The intent of the screen LaunchActivity chose to start.
        return shadowOf(launch).getNextStartedActivity();
    }

    /** The landing screen, once its options show, after a tap on one of its buttons. */
    private Intent landing(int button) throws Exception {
        MainLoginActivity landing = Robolectric.buildActivity(MainLoginActivity.class).setup().get();
        // The button is polled until VISIBLE, so the tap below waits until the button is shown.
        await(() -> landing.findViewById(button).getVisibility() == View.VISIBLE);
        return click(landing, button);
    }

    private static Intent click(Activity activity, int id) {
        // performClick returns true only when a click listener ran, so a button with no handler
        // fails the test here.
        assertTrue(activity.findViewById(id).performClick());
        // The intent the tap started, or null when it started none.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The app's latest start of that screen, or null. */
    private Intent started(Class<? extends Activity> screen) {
        // Consumes each intent it looks at, matched or not, so a second call for the same screen
        // finds it only if that screen was started again.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (screen.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        // null when no remaining intent names the screen.
        return null;
    }

    private static <T extends Activity> T open(Intent intent, Class<T> screen) {
        // Fails before building when the intent names another screen.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Built with the intent so its extras reach the screen; setup takes it through create,
        // start and resume to visible.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The Done key of the keyboard on that field. */
    private static void done(Activity activity, int id) {
        ((EditText) activity.findViewById(id)).onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** An account made on the server, signed out. */
    private static void account(String email, String firstName, String password) throws Exception {
        // The user[...] field names of the form that Api.createAccount sends.
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("user[email]", email);
        fields.put("user[first_name]", firstName);
        fields.put("user[password]", password);
        // Made through Api rather than the screens, so nothing is stored in UserSession or Prefs.
        Api.createAccount(fields);
    }

    private static void signedIn(String email, String firstName, String password) throws Exception {
        account(email, firstName, password);
        // AccountApi fills the session asynchronously; the await below waits for it.
        AccountApi.login(email, password);
        await(UserSession::isLoggedIn);
    }

    /** UserSession and Prefs agree on the signed-in user, whom the server knows by that name. */
    private void assertSignedIn(String name) throws Exception {
        // The token the app saved in Prefs must exist and match the session's.
        String token = Prefs.getAuthToken(app);
        assertNotNull(token);
        assertEquals(token, UserSession.getToken());
        // Prefs and the session must name the same urlkey.
        assertEquals(Prefs.getUserUrlkey(app), UserSession.getCurrentUser().toJson().getString("urlkey"));
        assertEquals(name, UserSession.getCurrentUser().getName());
        // The server, asked with the saved token, returns that same user.
        assertEquals(Prefs.getUserUrlkey(app), Api.getPrivateUser(token).user.urlkey);
    }
}
