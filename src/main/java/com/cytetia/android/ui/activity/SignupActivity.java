/*
 * Collects email, name, phone and password, sends them to AccountApi.createAccount and waits for a
 * local broadcast with the outcome. creatingAccount blocks a second request while one is pending
 * and is cleared only when the failure broadcast arrives. The loading spinner appears when a
 * request starts and is hidden by either broadcast. Fields can be prefilled from OwnerInfo when
 * the enable_signup_autofill preference is on, and a separate button opens FacebookLoginActivity.
 * The receiver is registered in onCreate and removed in onDestroy.
 */
package com.cytetia.android.ui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.RequestParams;
import com.cytetia.android.R;
import com.cytetia.android.api.AccountApi;
import com.cytetia.android.utils.Analytics;
import com.cytetia.android.utils.LocalizedStrings;
import com.cytetia.android.utils.OwnerInfo;
import com.cytetia.android.utils.Preferences;

/**
 * Email sign-up form. The server's answer comes back as local broadcasts, and the screen finishes
 * on "cytetia.user.login".
 */
public class SignupActivity extends SherlockActivity {

    /**
     * Guard set in createAccount; after a success it stays true, because the screen finishes then.
     */
    boolean creatingAccount = false;

    /**
     * Handles only the two actions registered in onCreate. On failure it hides the spinner, shows
     * a dialog and clears creatingAccount so the user can retry.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if ("cytetia.api.account_creation_failed".equals(intent.getAction())) {

                Analytics.logEvent("signup error on server");

                findViewById(R.id.loading_spinner_container).setVisibility(View.GONE);
                new AlertDialog.Builder(SignupActivity.this)
                        .setMessage(LocalizedStrings.get("Unknown account creation error",
                                "Signup screen"))
                        .setPositiveButton(LocalizedStrings.get("Okay", "Signup screen"), null)
                        .create().show();
                creatingAccount = false;
            } else if ("cytetia.user.login".equals(intent.getAction())) {

                // Any "cytetia.user.login" broadcast received here counts as sign-up success and
                // closes the screen.
                Analytics.logEvent("signup success");

                findViewById(R.id.loading_spinner_container).setVisibility(View.GONE);

                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The analytics session starts before any event from this screen is logged.
        Analytics.startSession();

        setContentView(R.layout.activity_signup);

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("cytetia.api.account_creation_failed"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("cytetia.user.login"));

        Analytics.logEvent("show signup screen");

        ((EditText) findViewById(R.id.phone)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done key on the phone field submits the form just like the check menu item;
                // returning false lets the default Done handling continue.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    createAccount(null);
                }
                return false;
            }
        });

        getSupportActionBar().setTitle(
                LocalizedStrings.get("Register", "Signup screen title"));

        // Sizes are scaled by screen density; at a density of 2.0 the icons are 100 px and the
        // arrow is 40 px.
        int iconSize = (int) (50 * getResources().getDisplayMetrics().density);
        int arrowSize = (int) (20 * getResources().getDisplayMetrics().density);

        // Each field gets a localized hint and a left icon with the same square bounds.
        EditText email = ((EditText) findViewById(R.id.email));
        email.setHint(LocalizedStrings.get("Email", "Signup screen"));
        Drawable emailIcon = getResources().getDrawable(R.drawable.signup_email_icon);
        emailIcon.setBounds(0, 0, iconSize, iconSize);
        email.setCompoundDrawables(emailIcon, null, null, null);

        EditText firstname = ((EditText) findViewById(R.id.first_name));
        firstname.setHint(LocalizedStrings.get("First Name", "Signup screen"));
        Drawable firstnameIcon = getResources().getDrawable(R.drawable.signup_name_icon);
        firstnameIcon.setBounds(0, 0, iconSize, iconSize);
        firstname.setCompoundDrawables(firstnameIcon, null, null, null);

        EditText lastname = ((EditText) findViewById(R.id.last_name));
        lastname.setHint(LocalizedStrings.get("Last Name", "Signup screen"));
        Drawable lastnameIcon = getResources().getDrawable(R.drawable.signup_name_icon);
        lastnameIcon.setBounds(0, 0, iconSize, iconSize);
        lastname.setCompoundDrawables(lastnameIcon, null, null, null);

        EditText phone = ((EditText) findViewById(R.id.phone));
        phone.setHint(LocalizedStrings.get("Phone", "Signup screen"));
        Drawable phoneIcon = getResources().getDrawable(R.drawable.signup_phone_icon);
        phoneIcon.setBounds(0, 0, iconSize, iconSize);
        phone.setCompoundDrawables(phoneIcon, null, null, null);

        EditText password = ((EditText) findViewById(R.id.password));
        password.setHint(LocalizedStrings.get("Password", "Signup screen"));
        Drawable passwordIcon = getResources().getDrawable(R.drawable.signup_password_icon);
        passwordIcon.setBounds(0, 0, iconSize, iconSize);
        password.setCompoundDrawables(passwordIcon, null, null, null);

        ((TextView) findViewById(R.id.signup_header_1)).setHint(
                LocalizedStrings.get("Quick Sign up:", "Signup screen"));

        ((TextView) findViewById(R.id.signup_header_2)).setHint(
                LocalizedStrings.get("or", "Signup screen"));

        // The Facebook button has its icon on the left and the arrow on the right.
        Button fbButton = (Button) findViewById(R.id.fb_login_button);
        fbButton.setText(LocalizedStrings.get("Sign up with facebook", "Signup screen"));
        Drawable fbIcon = getResources().getDrawable(R.drawable.signup_fb_icon);
        fbIcon.setBounds(0, 0, iconSize, iconSize);
        Drawable fbClickIcon = getResources().getDrawable(R.drawable.arrow_clicked);
        fbClickIcon.setBounds(0, 0, arrowSize, arrowSize);
        fbButton.setCompoundDrawables(fbIcon, null, fbClickIcon, null);

        // Autofill from owner info
        if (Preferences.getBoolean("enable_signup_autofill", false)) {
            // Autofill stays off unless the enable_signup_autofill preference is true.
            autofillFromOwnerInfo();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.check_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Builds OwnerInfo and copies each value into its field, logging each one it finds. If the
     * constructor throws, the exception is logged and every field is left as it was.
     */
    private void autofillFromOwnerInfo() {
        OwnerInfo ownerInfo = null;

        try {
            ownerInfo = new OwnerInfo(this);
        } catch (Exception e) {
            Analytics.logEvent("signup_autofill exception_in_owner_info");
        }

        if (ownerInfo != null && ownerInfo.email != null && ownerInfo.email.length() > 3) {
            ((EditText) findViewById(R.id.email)).setText(ownerInfo.email);
            Analytics.logEvent("signup_autofill found_email", "email", new Object[]{ownerInfo.email});
        }

        // A value needs more than three characters, so a three-letter name such as Ann is not
        // filled in.
        if (ownerInfo != null && ownerInfo.firstName != null && ownerInfo.firstName.length() > 3) {
            ((EditText) findViewById(R.id.first_name)).setText(ownerInfo.firstName);
            Analytics.logEvent("signup_autofill found_firstname", "firstname",
                    new Object[]{ownerInfo.firstName});
        }

        if (ownerInfo != null && ownerInfo.lastName != null && ownerInfo.lastName.length() > 3) {
            ((EditText) findViewById(R.id.last_name)).setText(ownerInfo.lastName);
            Analytics.logEvent("signup_autofill found_lastname", "lastname",
                    new Object[]{ownerInfo.lastName});
        }

        if (ownerInfo != null && ownerInfo.phone != null && ownerInfo.phone.length() > 3) {
            ((EditText) findViewById(R.id.phone)).setText(ownerInfo.phone);
            Analytics.logEvent("signup_autofill found_phone", "phone", new Object[]{ownerInfo.phone});
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver from both actions in one call.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * The check menu item submits the form; returning true marks the item as handled.
     */
    public boolean checkClicked(MenuItem item) {
        createAccount(null);
        return true;
    }

    /**
     * Sends the form through AccountApi.createAccount; the result arrives later as a broadcast,
     * not as a return value.
     */
    public void createAccount(View view) {

        // Returns at once while a request is pending, so repeated taps or Done presses send only
        // one request.
        if (creatingAccount) {
            return;
        } else {
            creatingAccount = true;
        }

        String email = ((EditText) findViewById(R.id.email)).getText().toString();
        String firstName = ((EditText) findViewById(R.id.first_name)).getText().toString();
        String lastName = ((EditText) findViewById(R.id.last_name)).getText().toString();
        String phone = ((EditText) findViewById(R.id.phone)).getText().toString();
        String password = ((EditText) findViewById(R.id.password)).getText().toString();

        RequestParams params = new RequestParams();
        // The email is sent both as the email and as the login.
        params.put("user[email]", email);
        params.put("user[login]", email);
        params.put("user[first_name]", firstName);
        params.put("user[last_name]", lastName);
        params.put("user[phone]", phone);
        params.put("user[password]", password);

        // The spinner stays visible until one of the two broadcasts hides it.
        findViewById(R.id.loading_spinner_container).setVisibility(View.VISIBLE);
        AccountApi.createAccount(params);
    }

    /**
     * Opens the Facebook login screen on top of this one; this screen stays registered and can
     * still finish on a later login broadcast.
     */
    public void logWithFacebook(View v) {
        Analytics.logEvent("signup page click fb login");
        Intent signupIntent = new Intent(this, FacebookLoginActivity.class);
        startActivity(signupIntent);
    }

    // ===========================================================
    // EasyTracker
    // ===========================================================

    @Override
    public void onStart() {
        super.onStart();

        // EasyTracker will simplify the GA reporting
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // stop the analytics tracking
        EasyTracker.getInstance().activityStop(this);
    }
}
