/*
 * Builds the settings screen from a preference XML resource, translates its titles through
 * LocalizedStrings, and attaches listener objects, each built with this activity, to the account,
 * sharing, notification, privacy, camera, language and about entries. On each resume, the refresh
 * methods read the session's current user again and copy its values into the preferences, so
 * values changed elsewhere appear here. A new profile or cover picture comes back from another
 * activity in onActivityResult. It is then shrunk and re-encoded by retrieveJPEGImage and sent by
 * uploadImage through UserApi.update, with a saving dialog shown. Dialogs go through
 * showDialogWithArgs, which gives each one a fresh numeric id and puts the real dialog kind in the
 * argument bundle for onCreateDialog. State shared between these steps includes pictureMode,
 * cameraPicPath (kept across recreation), localeCode and countryCode, and the static locale and
 * country lists shared by every instance.
 */
package com.cytetia.android.ui.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.cytetia.android.R;
import com.cytetia.android.CytetiaApp;
import com.cytetia.android.api.DeepLinkHandler;
import com.cytetia.android.api.UserApi;
import com.cytetia.android.model.TaggableUser;
import com.cytetia.android.ui.widget.DatePreference;
import com.cytetia.android.ui.widget.IconPreference;
import com.cytetia.android.utils.Analytics;
import com.cytetia.android.utils.DeviceSupport;
import com.cytetia.android.utils.LocalizedStrings;
import com.cytetia.android.utils.SCVideoUploader;
import com.cytetia.android.utils.ShareService;
import com.cytetia.android.utils.ShareServices;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the framework PreferenceActivity, so every entry is looked up by key with findPreference
 * and dialogs use the showDialog/onCreateDialog pair.
 */
@SuppressLint("NewApi")
public class SettingsActivity extends PreferenceActivity {

    /**
     * Static, so the downloaded lists outlive this activity and are shared by later instances;
     * initAdvancedPreferences only asks for them while they are null. Each entry is read as a
     * one-key object mapping a code to its display name.
     */
    static JSONArray localeList = null;
    static JSONArray countryList = null;
    /**
     * Selected language and country codes, read from the current user in onCreate; null or empty
     * is shown as "Automatic" by refreshLocalePreferences.
     */
    String localeCode;
    String countryCode;
    /**
     * File path read when a camera result (request code 1) arrives; onSaveInstanceState keeps it
     * so it survives the activity being recreated while the camera app is in front.
     */
    String cameraPicPath;
    /**
     * Temporary PNG created in the app's internal files directory for each crop result.
     */
    private File croppedPicFile;
    /**
     * Compared only against PIC_DIALOG_FOR_PROFILE; an int field starts at 0, which equals
     * PIC_DIALOG_FOR_PROFILE, so a picture counts as the profile picture unless another value has
     * been set.
     */
    int pictureMode;
    private IconPreference profilePicPref;
    private IconPreference coverPicPref;
    EditTextPreference firstNamePref;
    EditTextPreference emailPref;
    EditTextPreference phonePref;
    EditTextPreference bioPref;
    EditTextPreference locationPref;
    EditTextPreference animalPref;
    ListPreference relationshipPref;
    DatePreference dobPref;
    EditTextPreference lastNamePref;
    CheckBoxPreference showFacebookPref;
    CheckBoxPreference showTwitterPref;
    CheckBoxPreference showInstagramPref;

    /**
     * Dialog kinds, passed in the bundle under "dialog_id" rather than used as showDialog ids; see
     * showDialogWithArgs.
     */
    static final int DIALOG_SAVING            = 1;
    static final int DIALOG_PIC_PICKER        = 2;
    static final int DIALOG_CONFIRM_LOGOUT    = 3;
    static final int DIALOG_CONFIRM_NO_LOGOUT = 4;
    /**
     * Value of pictureMode that picks the profile limits and upload field instead of the cover
     * ones.
     */
    static final int PIC_DIALOG_FOR_PROFILE = 0;

    CheckBoxPreference newLikePref;
    CheckBoxPreference taggedPref;
    CheckBoxPreference newFollowerPref;
    CheckBoxPreference newCommentPref;
    CheckBoxPreference videoUploadedPref;
    CheckBoxPreference newFeedVideoPref;
    CheckBoxPreference videoViewedByFriendPref;
    CheckBoxPreference manuallyApprovePref;
    CheckBoxPreference autoApprovePref;
    CheckBoxPreference approveAllPref;

    CheckBoxPreference facebookSharingPref;
    CheckBoxPreference twitterSharingPref;

    /**
     * Checked and cleared in onResume; while true, the next resume reloads the user from the
     * server once.
     */
    boolean hasPendingChanges;
    /**
     * Raised before every showDialog call, so each dialog gets an id never used before in this
     * instance and onCreateDialog builds it anew instead of reusing an earlier one.
     */
    int dialogCounter = 0;

    /**
     * Bundle key under which cameraPicPath is saved and restored.
     */
    private String cameraPathKey = "com.cytetia.android.ui.activity.SettingsActivity.camera.path";
    /**
     * One receiver serves all four local broadcast actions registered in onCreate; onDestroy
     * removes it with a single unregister call.
     */
    private BroadcastReceiver sessionReceiver = new SessionUpdateReceiver(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a logged-in user, the main activity is started and setup stops here. Everything
        // below assumes UserSession.getCurrentUser() returns a user.
        if (com.cytetia.android.utils.UserSession.isLoggedIn() == false) {
            CytetiaApp.launchMainActivity();
            finish();
            return;
        }

        // Restores the camera path before any result can arrive, so a camera result after
        // recreation still finds its file.
        if (null != savedInstanceState) {
            cameraPicPath = savedInstanceState.getString(cameraPathKey);
        }
        // Every init method below looks up fixed keys and casts them to concrete preference types,
        // so the resource must be loaded first and must contain each key with the matching type.
        addPreferencesFromResource(R.xml.preferences);

        // Any failure here is swallowed and leaves both codes null, which the language and country
        // rows then show as "Automatic".
        try {
            TaggableUser user = com.cytetia.android.utils.UserSession.getCurrentUser();
            countryCode = user.getCountryCode();
            localeCode = user.getLocaleCode();
        } catch(Exception e) {}

        // The init methods only set titles, fixed values and listeners; the user's current values
        // are filled in later by onResume.
        localizeStaticPreferences();
        initAccountPreferences();
        initSocialSharingPreferences();
        initNotificationPreferences();
        initVintageFilterPreference();
        initPrivacyPreferences();
        populateSharingServices();
        initAdvancedPreferences();
        initAboutPreferences();
        // Registered after all preferences exist, so broadcasts handled by the receiver can safely
        // touch them.
        LocalBroadcastManager.getInstance(this).registerReceiver(sessionReceiver, new IntentFilter("cytetia.api.user_update_failed"));
        LocalBroadcastManager.getInstance(this).registerReceiver(sessionReceiver, new IntentFilter("cytetia.session.updated"));
        LocalBroadcastManager.getInstance(this).registerReceiver(sessionReceiver, new IntentFilter("cytetia.service.logged_in"));
        LocalBroadcastManager.getInstance(this).registerReceiver(sessionReceiver, new IntentFilter("cytetia.i18n.loaded"));

        try{
            Intent startingIntent = getIntent();
            // Passing "show_account_settings" = true simulates a tap on the first row of the root
            // list, opening the first item of the preference XML at once; any failure is only
            // logged and the screen stays at its root.
            if(startingIntent != null && startingIntent.getBooleanExtra("show_account_settings", false)){
                PreferenceScreen screen = getPreferenceScreen();
                screen.onItemClick(null, null, 0, 0);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Starts a fresh instance and finishes this one, so onCreate runs again and re-reads all
     * translated titles and user values.
     */
    public void restart() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(sessionReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreate as well as on every return to the screen, so all sections always
        // show the session's latest user.
        refreshAccountPreferences();
        refreshFacebookSharing();
        refreshNotificationPreferences();
        refreshPrivacyPreferences();
        refreshLocalePreferences();
        // A sharing service linked in another screen changed the user on the server.
        if (hasPendingChanges) {
            hasPendingChanges = false;
            UserApi.reloadUser();
        }
    }

    @Override
    public void onSaveInstanceState( Bundle outB ){
        super.onSaveInstanceState(outB);
        // Saves the camera path so the result handler can still find the photo if the process or
        // activity is recreated.
        outB.putString(cameraPathKey, cameraPicPath);
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        // The dialog kind comes from args, not from the id parameter, because the id is only the
        // running counter; unknown kinds fall through and return null.
        int dialogId = args.getInt("dialog_id");
        switch(dialogId) {

            case DIALOG_SAVING: {
                // Not cancelable, so the user cannot dismiss it by pressing back while an update
                // is running.
                ProgressDialog savePd = new ProgressDialog(this);
                savePd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                savePd.setCancelable(false);
                savePd.setMessage(LocalizedStrings.localize("Saving...", "Settings saving dialog message"));
                dialog = savePd;
            } break;

            case DIALOG_PIC_PICKER: {
                // Rows come from the R.array.pic_options resource and are handled by
                // PicOptionsListener; Cancel goes to its own listener.
                dialog = new AlertDialog.Builder(this)
                        .setItems(R.array.pic_options, new PicOptionsListener(this))
                        .setNegativeButton(LocalizedStrings.localize("Cancel", "Alert button"),
                                new PicDialogCancelListener(this))
                        .setTitle(LocalizedStrings.localize("Choose a picture", "Settings choose picture"))
                        .create();
            } break;

            case DIALOG_CONFIRM_LOGOUT: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // This kind needs a "service" string in args; ShareServices.forName turns it into
                // the name shown in the question.
                String service = args.getString("service");
                String serviceName = ShareServices.forName(service).getDisplayName();
                builder.setMessage(
                        String.format(LocalizedStrings.localize("Are you sure you want to log out from %s?", "Confirm dialog in setting before logging out from a service"),
                                serviceName))
                        .setCancelable(false)
                        .setPositiveButton(LocalizedStrings.localize("Yes", "Alert button"),
                                new LogoutConfirmListener(this, service))
                        .setNegativeButton(LocalizedStrings.localize("No", "Alert button"), null);
                dialog = builder.create();
            } break;

            case DIALOG_CONFIRM_NO_LOGOUT: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Only informs the user; its single button has no listener, so nothing else
                // happens.
                String message = LocalizedStrings.localize("It appears that you haven't filled out your email address and password.\n\n" +
                        "To log out an email address and password are required.", "Confirm dialog in setting before logging out");
                builder.setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(LocalizedStrings.localize("Ok", "Alert button"), null);
                dialog = builder.create();
            } break;

            default: break;
        }

        return dialog;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("SettingsActivity", "onActivityResult (request code: " + requestCode + ") resultCode: " + resultCode  );
        // Cancelled or failed results are ignored entirely.
        if( resultCode == RESULT_OK ){
            Uri photoUri = null;
            if( requestCode == 3 ){
                // result of the crop activity
                Log.d("SettingsActivity", "onActivityResult (request code: " + requestCode + ") got result for crop");
                // Crop result: the bitmap comes back in the "data" extra and is written to a new
                // temporary PNG. PNG is lossless, so the quality value 96 has no effect. Any
                // failure is logged and leaves photoUri null, so nothing is uploaded.
                Bundle extras = data.getExtras();
                if( extras != null ){
                    try{
                        croppedPicFile = File.createTempFile("cropped_pic", ".png", getBaseContext().getFilesDir() );
                        Bitmap bitmap = extras.getParcelable("data");

                        Log.d("SettingsActivity", "Got bitmap from cropping: " + bitmap.getWidth() + "x" + bitmap.getHeight() );
                        FileOutputStream fos = new FileOutputStream(croppedPicFile);
                        bitmap.compress( Bitmap.CompressFormat.PNG, 96, fos);
                        fos.flush();
                        fos.close();
                        photoUri = Uri.fromFile(croppedPicFile);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            } else if( requestCode == 2 ){
                // picture picked from the gallery
                if( data != null ){
                    // Gallery result: the picked image's URI is in the intent data; with no data
                    // the method returns before uploading.
                    photoUri = data.getData();
                } else {
                    return;
                }
            } else if( requestCode == 1 ){
                // picture taken with the camera
                photoUri = Uri.fromFile(new File(cameraPicPath));
            }

            Log.d("SettingsActivity", "onActivityResult (request code: " + requestCode + "): " + photoUri);
            if( photoUri != null ){
                // Every accepted picture goes through resizing before upload; other request codes
                // leave photoUri null and do nothing.
                uploadImage(retrieveJPEGImage(photoUri));
            }
        }
    }

    // Returns the resized JPEG copy, or the given uri if resizing failed
    private Uri retrieveJPEGImage(Uri inUri){
        Uri uri = inUri;
        FileOutputStream fos = null;

        try {
            // A new temporary file is created on every call, in the same internal directory as the
            // crop file.
            File resizedFile = File.createTempFile("resized_pic", ".jpg", getBaseContext().getFilesDir());

            InputStream in = getContentResolver().openInputStream(inUri);
            Bitmap bitmap;
            try {
                // The input stream is closed even when decoding throws; a null bitmap means the
                // data could not be decoded.
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }

            if (bitmap != null) {
                fos = new FileOutputStream(resizedFile);
                Log.d("SettingsActivity", "Upload pic size before cropping: " + bitmap.getWidth() + "x"
                        + bitmap.getHeight());

                float maxSize;
                // pictureMode decides both the size limit here and the upload field in
                // uploadImage. PIC_DIALOG_FOR_PROFILE gives 1200 and "user[picture]"; any other
                // value gives 1600 and "profile[cover]".
                if( pictureMode == PIC_DIALOG_FOR_PROFILE ){
                    maxSize = 1200f;
                } else {
                    maxSize = 1600f;
                }

                // Scales so the longest side equals the limit. A 3000x2000 profile picture gives
                // ratio 3000/1200 = 2.5 and becomes 1200x800; a 1000x800 cover is already under
                // 1600 and keeps its size. The int casts truncate, so 2400x1601 for a profile
                // gives ratio 2 and 1200x800.
                int largestSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
                if (largestSide > maxSize) {
                    float ratio = largestSide / maxSize;

                    int newW = (int) (bitmap.getWidth() / ratio);
                    int newH = (int) (bitmap.getHeight() / ratio);
                    // The last argument false turns off filtering, so the scaled copy uses plain
                    // sampling.
                    bitmap = Bitmap.createScaledBitmap(bitmap, newW, newH, false);
                }

                // The image is re-encoded as JPEG at quality 92 even when it was not scaled, so
                // crop PNGs and gallery images are always uploaded as JPEG.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 92, fos);
                Log.d("SettingsActivity", "Upload pic size after cropping: " + bitmap.getWidth() + "x"
                        + bitmap.getHeight());
                fos.flush();
                fos.close();

                // uri only changes after the JPEG is fully written; any earlier failure returns
                // the input URI.
                uri  = Uri.fromFile(resizedFile);
            } else {
                // When decoding fails, the original URI is returned and the upload uses the
                // unresized source.
                Log.d("SettingsActivity", "impossible to get bitmap from: "+inUri.toString());
            }
        } catch (IOException e) {
            Log.e("SettingsActivity", "Failure to resize pic...: " + e.toString());
            e.printStackTrace();
        } catch (OutOfMemoryError o) {
            Log.e("SettingsActivity", "Failure to resize pic...: " + o.toString());
            o.printStackTrace();
            if (fos != null) {
                try { fos.close(); } catch (IOException e) {}
            }
        }
        return uri;
    }

    private void uploadImage(Uri uri) {
        Log.i("SettingsActivity", "uploadImage: " + uri);
        try {
            // Opens the image through the content resolver, so both file URIs and gallery content
            // URIs work; the open stream is handed to RequestParams as the upload body.
            InputStream in = getContentResolver().openInputStream(uri);
            RequestParams params = new RequestParams();
            // The multipart field name follows pictureMode, matching the size limit used in
            // retrieveJPEGImage.
            String key = pictureMode == PIC_DIALOG_FOR_PROFILE ? "user[picture]"
                    : "profile[cover]";
            params.put(key, in);
            // The saving dialog appears before the request starts.
            showDialogById(DIALOG_SAVING);
            UserApi.update(params);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the same "camera.jpg" in the app's external pictures directory each time, so a new
     * photo replaces the last one. Returns null when that directory is unavailable or cannot be
     * created.
     */
    static File getCameraFile(Context context) {
        File fileDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (fileDir != null && (fileDir.exists() || fileDir.mkdirs())) {
            return new File(fileDir, "camera.jpg");
        } else {
            // External storage is not available
            return null;
        }
    }

    /********************************************************************
     * INITIALIZATION METHODS ARE BELOW
     ********************************************************************/

    private void localizeStaticPreferences(){
        // Every key used here must exist in the preference XML, since the result of findPreference
        // is used without a null check.
        findPreference("settings.about_title").setTitle(LocalizedStrings.localize("About", "Settings menu"));
        findPreference("settings.about.cytetia").setTitle(LocalizedStrings.localize("About Cytetia", "Settings menu"));
        findPreference("settings.account.settings").setTitle(LocalizedStrings.localize("Account settings", "Settings menu"));
        findPreference("settings.sharing").setTitle(LocalizedStrings.localize("Sharing", "Settings menu"));
        findPreference("settings.social.sharing").setTitle(LocalizedStrings.localize("Social Sharing", "Settings menu"));
        findPreference("settings.notifications").setTitle(LocalizedStrings.localize("Notifications", "Settings menu"));
        findPreference("settings.advanced").setTitle(LocalizedStrings.localize("Advanced", "Settings menu"));
        findPreference("privacy.title").setTitle(LocalizedStrings.localize("Account Privacy", "Privacy Settings menu"));
        findPreference("privacy.manually.approve").setTitle(LocalizedStrings.localize("Manually approve followers", "Privacy Settings menu"));
        findPreference("privacy.manually.approve").setSummary(LocalizedStrings.localize("Only let people whom I approve follow my account", "Privacy Settings menu"));
        findPreference("privacy.auto.approve").setTitle(LocalizedStrings.localize("Auto approve friends", "Privacy Settings menu"));
        findPreference("privacy.auto.approve").setSummary(LocalizedStrings.localize("Facebook friends and contacts can follow my account without approval", "Privacy Settings menu"));
        findPreference("privacy.approve.all").setTitle(LocalizedStrings.localize("Approve all followers", "Privacy Settings menu"));
        findPreference("privacy.approve.all").setSummary(LocalizedStrings.localize("Anyone can follow my account without approval", "Privacy Settings menu"));
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initAccountPreferences() {
        // The picture rows use IconPreference so they can show the current image, set later in
        // refreshAccountPreferences.
        profilePicPref = (IconPreference) findPreference("account.pic");
        profilePicPref.setTitle(LocalizedStrings.localize("Profile picture", "Settings account edit screen"));
        profilePicPref.setOnPreferenceClickListener(new ProfilePicClickListener(this));

        coverPicPref = (IconPreference) findPreference("account.cover");
        coverPicPref.setTitle(LocalizedStrings.localize("Cover picture", "Settings account edit screen"));
        coverPicPref.setOnPreferenceClickListener(new CoverPicClickListener(this));

        firstNamePref = (EditTextPreference) findPreference("account.first.name");
        lastNamePref = (EditTextPreference) findPreference("account.last.name");
        emailPref = (EditTextPreference) findPreference("account.email");
        phonePref = (EditTextPreference) findPreference("account.phone");
        bioPref = (EditTextPreference) findPreference("account.bio");
        locationPref = (EditTextPreference) findPreference("account.location");
        animalPref = (EditTextPreference) findPreference("account.animal");
        relationshipPref = (ListPreference) findPreference("account.relationship");
        dobPref = (DatePreference) findPreference("account.dob");
        // Gives the date picker's negative button a "Clear field" label.
        dobPref.setNegativeButtonText(LocalizedStrings.localize("Clear field", "Date picker clear field button"));
        showFacebookPref = (CheckBoxPreference) findPreference("account.show_facebook");
        showTwitterPref = (CheckBoxPreference) findPreference("account.show_twitter");
        showInstagramPref = (CheckBoxPreference) findPreference("account.show_instagram");

        firstNamePref.setTitle(LocalizedStrings.localize("First Name:", "Settings account edit screen"));
        lastNamePref.setTitle(LocalizedStrings.localize("Last Name:", "Settings account edit screen"));
        emailPref.setTitle(LocalizedStrings.localize("Email:", "Settings account edit screen"));
        phonePref.setTitle(LocalizedStrings.localize("Phone:", "Settings account edit screen"));
        bioPref.setTitle(LocalizedStrings.localize("Bio:", "Settings account edit screen"));
        locationPref.setTitle(LocalizedStrings.localize("Location:", "Settings account edit screen"));
        animalPref.setTitle(LocalizedStrings.localize("Spirit animal:", "Settings account edit screen"));
        relationshipPref.setTitle(LocalizedStrings.localize("Relationship:", "Settings account edit screen"));
        dobPref.setTitle(LocalizedStrings.localize("Date of Birth:", "Settings account edit screen"));
        showFacebookPref.setTitle(LocalizedStrings.localize("Show facebook", "Settings account edit screen"));
        showTwitterPref.setTitle(LocalizedStrings.localize("Show Twitter", "Settings account edit screen"));
        showInstagramPref.setTitle(LocalizedStrings.localize("Show Instagram", "Settings account edit screen"));
        showFacebookPref.setSummary(LocalizedStrings.localize("Will appear on your profile", "Settings account edit screen"));
        showTwitterPref.setSummary(LocalizedStrings.localize("Will appear on your profile", "Settings account edit screen"));
        showInstagramPref.setSummary(LocalizedStrings.localize("Will appear on your profile", "Settings account edit screen"));
        findPreference("account.change.password").setTitle(LocalizedStrings.localize("Change password", "Settings account edit screen"));
        findPreference("account.logout").setTitle(LocalizedStrings.localize("Logout", "Settings account edit screen"));
        findPreference("settings.account.settings.public").setTitle(LocalizedStrings.localize("Public information", "Settings account edit screen"));
        findPreference("settings.account.settings.private").setTitle(LocalizedStrings.localize("Private information", "Settings account edit screen"));
        findPreference("settings.account.settings.more").setTitle(LocalizedStrings.localize("More options", "Settings account edit screen"));

        // All twelve editable fields share one listener, which must tell the fields apart by the
        // preference it receives.
        Preference[] fields = { firstNamePref, lastNamePref, emailPref, phonePref, bioPref,
                locationPref, animalPref, relationshipPref, dobPref, showFacebookPref, showInstagramPref, showTwitterPref };
        AccountFieldChangeListener accountFieldListener = new AccountFieldChangeListener(this);
        for (Preference field : fields) {
            field.setOnPreferenceChangeListener(accountFieldListener);
        }

        // Entry values are the list positions as strings, so names [A, B, C] get values "0", "1",
        // "2"; refreshAccountPreferences selects by user.getRelationship(), which must therefore
        // be an index into this same list.
        ArrayList<String> relationshipNames = com.cytetia.android.utils.NumberFormatter.getRelationshipNames();
        ArrayList<String> relationshipValues = new ArrayList<String>(relationshipNames.size());
        for (int i = 0; i < relationshipNames.size(); i++) {
            relationshipValues.add(i + "");
        }
        relationshipPref.setEntries(relationshipNames.toArray(new CharSequence[relationshipNames
                .size()]));
        relationshipPref.setEntryValues(relationshipValues.toArray(new CharSequence[relationshipValues
                .size()]));

        findPreference("account.logout").setOnPreferenceClickListener(new LogoutClickListener(this));
    }

    final void logOut(){
        // An email that is null or shorter than three characters counts as missing. For example,
        // "" or "a@" shows DIALOG_CONFIRM_NO_LOGOUT and the session stays logged in; any longer
        // email logs out and closes the screen.
        String email = com.cytetia.android.utils.UserSession.getCurrentUser().getEmail();
        if (email == null || email.length() < 3) {
            Analytics.trackEvent("show logout no email dialog");
            showDialogById(DIALOG_CONFIRM_NO_LOGOUT);
        } else {
            com.cytetia.android.utils.UserSession.logout();
            finish();
        }
    }

    private void initSocialSharingPreferences() {
        findPreference("settings.social.sharing.title")
                .setTitle(LocalizedStrings.localize("Push your Cytetia actions to:", "Cytetia sharing settings"));
        facebookSharingPref = (CheckBoxPreference) findPreference("social.sharing.facebook");
        twitterSharingPref = (CheckBoxPreference) findPreference("social.sharing.twitter");
        facebookSharingPref.setSummary(LocalizedStrings.localize("Comments, Likes", "Cytetia sharing preference facebook list"));
        facebookSharingPref.setTitle("Facebook");
        twitterSharingPref.setSummary(LocalizedStrings.localize("Likes only", "Cytetia sharing preference twitter list"));
        twitterSharingPref.setTitle("Twitter");

        // Maps each checkbox to its service key so one listener can tell which service was
        // toggled.
        HashMap<Preference, String> sharePrefs = new HashMap<Preference, String>();
        sharePrefs.put(facebookSharingPref, "facebook");
        sharePrefs.put(twitterSharingPref, "twitter");

        SharingChangeListener socialSharingListener = new SharingChangeListener(this, sharePrefs, this);
        facebookSharingPref.setOnPreferenceChangeListener(socialSharingListener);
        twitterSharingPref.setOnPreferenceChangeListener(socialSharingListener);
    }

    private void initVintageFilterPreference() {
        CheckBoxPreference fxPref = (CheckBoxPreference) findPreference("camera_settings.vintage_filters");
        fxPref.setTitle(LocalizedStrings.localize("Enable Vintage filters (beta)", "Camera settings"));
        // The box shows the stored setting even on devices that do not support the filters, where
        // it is greyed out and cannot be changed.
        fxPref.setChecked(DeviceSupport.isVintageFiltersEnabled());
        if (!DeviceSupport.supportsVintageFilters()) {
            fxPref.setEnabled(false);
        }
        fxPref.setOnPreferenceChangeListener( new VintageFilterChangeListener(this, fxPref  ));
    }

    private void initNotificationPreferences() {
        newLikePref = (CheckBoxPreference) findPreference("notification.new.like");
        taggedPref = (CheckBoxPreference) findPreference("notification.tagged");
        newFollowerPref = (CheckBoxPreference) findPreference("notification.new.follower");
        newCommentPref = (CheckBoxPreference) findPreference("notification.new.comment");
        videoUploadedPref = (CheckBoxPreference) findPreference("notification.video.uploaded");
        newFeedVideoPref = (CheckBoxPreference) findPreference("notification.new.feed.video");
        videoViewedByFriendPref = (CheckBoxPreference) findPreference("notification.video.viewed.by.your.friend");

        findPreference("settings.notifications.title")
                .setTitle(LocalizedStrings.localize("Receive a push notification on...", "Notifications settings"));
        newLikePref.setTitle(LocalizedStrings.localize("New Like", "Notifications settings"));
        taggedPref.setTitle(LocalizedStrings.localize("Tagged", "Notifications settings"));
        newFollowerPref.setTitle(LocalizedStrings.localize("New Follower", "Notifications settings"));
        newCommentPref.setTitle(LocalizedStrings.localize("New Comment", "Notifications settings"));
        videoUploadedPref.setTitle(LocalizedStrings.localize("Video Uploaded", "Notifications settings"));
        newFeedVideoPref.setTitle(LocalizedStrings.localize("New Feed Video", "Notifications settings"));
        videoViewedByFriendPref.setTitle(LocalizedStrings.localize("Video viewed by your friend", "Notifications settings"));

        // One listener handles all seven notification boxes; their checked states are filled from
        // the user's JSON settings in refreshNotificationPreferences.
        NotificationChangeListener notificationChangeListener = new NotificationChangeListener(this);
        Preference[] notifyPrefs = { newLikePref, taggedPref, newFollowerPref, newCommentPref,
                videoUploadedPref, newFeedVideoPref, videoViewedByFriendPref };
        for (Preference pref : notifyPrefs) {
            pref.setOnPreferenceChangeListener(notificationChangeListener);
        }
    }

    private void initPrivacyPreferences() {
        manuallyApprovePref = (CheckBoxPreference) findPreference("privacy.manually.approve");
        autoApprovePref = (CheckBoxPreference) findPreference("privacy.auto.approve");
        approveAllPref = (CheckBoxPreference) findPreference("privacy.approve.all");

        // The three boxes together stand for one approval mode; the listener gets the whole array
        // along with each change.
        CheckBoxPreference[] approvalSettings = { manuallyApprovePref, autoApprovePref,
                approveAllPref };
        PrivacyChangeListener privacyListener = new PrivacyChangeListener(this, approvalSettings);
        for (CheckBoxPreference setting : approvalSettings) {
            setting.setOnPreferenceChangeListener(privacyListener);
        }
    }

    final void populateSharingServices() {
        PreferenceCategory parent = (PreferenceCategory) findPreference("settings.sharing");

        // Removes earlier rows first, so calling this again rebuilds the list without duplicates.
        parent.removeAll();
        TaggableUser user = com.cytetia.android.utils.UserSession.getCurrentUser();
        // One map instance is shared by every row's listener and grows as the loop runs, so after
        // the loop any listener can resolve any row to its service key.
        HashMap<Preference, String> lookup = new HashMap<Preference, String>();
        for (ShareService service : ShareServices.all()) {

          // optional services are only listed when enabled
          if (!service.isOptional() || service.isEnabled()) {
            String serviceName = service.getDisplayName();
            // Rows show the linked login name, or a "Click to connect" prompt when the user has
            // none for that service.
            String login = user.getServiceLogin(service.getKey());
            if (login == null) {
              login = LocalizedStrings.localize("Click to connect", "Settings screen prompt to connect on sharing services");
            }

            Preference pref = new Preference(this);

            pref.setTitle(serviceName);
            pref.setSummary(login);
            // Rows are built at runtime and are not persistent, so clicking them writes nothing to
            // SharedPreferences.
            pref.setPersistent(false);

            lookup.put(pref, service.getKey());
            pref.setOnPreferenceClickListener(new SharingServiceClickListener(this, lookup, this));

            parent.addPreference(pref);
          }

        }
    }

    private void initAdvancedPreferences(){
        Preference FBPagePref = findPreference("settings.advanced.facebook_pages");
        FBPagePref.setTitle(LocalizedStrings.localize("Manage Facebook Pages", "Advanced settings menu"));
        FBPagePref.setOnPreferenceClickListener(new FacebookPagesClickListener(this));

        findPreference("settings.advanced.camera_settings.title")
                .setTitle(LocalizedStrings.localize("Camera settings", "Advanced settings menu"));
        findPreference("settings.advanced.camera_settings")
                .setTitle(LocalizedStrings.localize("Camera settings", "Advanced settings menu"));

        // Both lists are fetched at most while the static fields are null; until they arrive,
        // refreshLocalePreferences offers only "Automatic".
        if( countryList == null ){
            DeepLinkHandler.fetchCountries(new CountryListCallback(this));
        }

        if( localeList == null ){
            DeepLinkHandler.fetchLocales(new LocaleListCallback(this));
        }

        ListPreference localePref = (ListPreference) findPreference("settings.advanced.forced_locale_list");
        localePref.setTitle(LocalizedStrings.localize("Preferred language", "Advanced settings menu"));
        localePref.setOnPreferenceChangeListener(new LocaleChangeListener(this));

        ListPreference countryPref = (ListPreference) findPreference("settings.advanced.forced_country_list");
        countryPref.setTitle(LocalizedStrings.localize("Preferred country", "Advanced settings menu"));
        countryPref.setOnPreferenceChangeListener(new CountryChangeListener(this));
    }

    /**
     * Sends a single key/value update with the saving dialog shown, then redraws the language and
     * country rows from localeCode and countryCode, which this method does not change itself.
     */
    void uploadField(String value, String key) {
        RequestParams params = new RequestParams();
        params.put(key, value);
        showDialogById(DIALOG_SAVING);
        UserApi.update(params);

        refreshLocalePreferences();
    }

    private void initAboutPreferences() {
        // Maps each about row to the page it opens, so one LinkClickListener can serve them all.
        HashMap<Preference, String> sAboutLinks = new HashMap<Preference, String>();
        sAboutLinks.put(findPreference("settings.faq"), "https://videoapp.example/"
                + "frequently_asked_questions");
        sAboutLinks.put(findPreference("settings.community.guidelines"),
                "https://videoapp.example/" + "community_guidelines");
        sAboutLinks.put(findPreference("settings.privacy.policy"), "https://videoapp.example/"
                + "privacy_policy");
        sAboutLinks.put(findPreference("settings.terms"), "https://videoapp.example/"
                + "terms_of_service");
        sAboutLinks.put(findPreference("settings.more_info"), "https://videoapp.example/"
                + "more_info_android");

        findPreference("settings.faq").setTitle(LocalizedStrings.localize("Frequent Asked Questions", "About link in settings"));
        findPreference("settings.community.guidelines").setTitle(LocalizedStrings.localize("Community Guidelines", "About link in settings"));
        findPreference("settings.privacy.policy").setTitle(LocalizedStrings.localize("Privacy Policy", "About link in settings"));
        findPreference("settings.terms").setTitle(LocalizedStrings.localize("Terms of Service", "About link in settings"));
        findPreference("settings.more_info").setTitle(LocalizedStrings.localize("More Information", "About link in settings"));
        Set<Map.Entry<Preference, String>> linkPrefs = sAboutLinks.entrySet();
        LinkClickListener linkListener = new LinkClickListener(this, sAboutLinks);
        for (Map.Entry<Preference, String> linkPair : linkPrefs) {
            linkPair.getKey().setOnPreferenceClickListener(linkListener);
        }
        Preference feedbackPref = findPreference("settings.feedback");
        feedbackPref.setTitle(LocalizedStrings.localize("Send us Feedback", "About link in settings"));
        feedbackPref.setOnPreferenceClickListener(new FeedbackClickListener(this));

        Preference debugDumpPref = findPreference("settings.debug_dump");
        debugDumpPref.setTitle(LocalizedStrings.localize("Send Debug info", "About link in settings"));
        debugDumpPref.setOnPreferenceClickListener(new DebugDumpClickListener(this));

        Preference version = findPreference("settings.build.version");
        version.setTitle(LocalizedStrings.localize("Build version", "About link in settings"));
        // Summary is the app version name and the device model, joined by " - ".
        version.setSummary(CytetiaApp.getVersionName() + " - " + Build.MODEL);
    }

    /********************************************************************
     * UTILITY METHODS ARE BELOW
     ********************************************************************/

    final void sendFeedbackEmail() {
        // The localized template must keep two %s slots, filled with the version name and then the
        // device model.
        String emailTitle = LocalizedStrings.localize("Cytetia Feedback - %s - %s", "Email title for feedback");
        String title = String.format(emailTitle , CytetiaApp.getVersionName(), Build.MODEL );

        String body = "";

        // URLEncoder turns spaces into '+', which a mailto URI does not read as a space, so they
        // are put back as spaces in the subject. The body is empty here, so its encoding does not
        // matter.
        Uri uri = Uri.parse("mailto:android-support@videoapp.example?subject="
                + URLEncoder.encode(title).replace("+", " ") + "&body="
                + URLEncoder.encode(body) );
        // ACTION_SENDTO with a mailto URI only matches email apps; the chooser uses the subject as
        // its title.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData( uri );
        startActivity( Intent.createChooser(emailIntent, title) );
    }

    final void sendDebugDump() {
        // The subject holds the user id, the app version and the device model, so the report can
        // be matched to an account and a build.
        String title = String.format("Debug dump - %s - %s - %s", com.cytetia.android.utils.UserSession.getUserId(),
                CytetiaApp.getVersionName(), Build.MODEL);

        // Body is the uploader's video list followed by its recent log, separated by a blank line.
        String body = com.cytetia.android.utils.SCVideoUploader.getAllVideos().toString()
                + "\n\n" + com.cytetia.android.utils.SCVideoUploader.getRecentLog();

        // The body also has '+' turned back into spaces; literal plus signs are not affected
        // because URLEncoder writes them as "%2B".
        Uri uri = Uri.parse("mailto:android-support@videoapp.example?subject="
                + URLEncoder.encode(title).replace("+", " ") + "&body="
                + URLEncoder.encode(body).replace("+", " "));
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(uri);
        startActivity(Intent.createChooser(emailIntent, title));
    }

    /**
     * Looks for the entry whose single key equals code and returns that key's value. For example,
     * with [{"de":"German"}], "de" gives "German", while "xx", or any code when the list is null,
     * comes back unchanged. Malformed entries are logged and skipped.
     */
    private String lookupDisplayName( JSONArray jList, String code ){
        if( jList != null ){
            for (int i=0, l=jList.length(); i < l; i++) {
                try {
                    JSONObject curr = jList.getJSONObject(i);
                    String currCode = (String) curr.keys().next();
                    if( currCode != null && currCode.equals(code) ){
                        code = curr.getString(currCode);
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return code;
    }

    /**
     * Always starts with an "Automatic" entry whose value is the empty string, then adds each list
     * entry in order. [{"de":"German"}] gives names [Automatic, German] and values ["", "de"]. Any
     * failure is logged and may leave the list partly updated.
     */
    private void populateListPreference( String defVal, JSONArray jList, ListPreference pref ){
        try{
            ArrayList<String> names = new ArrayList<String>();
            ArrayList<String> values = new ArrayList<String>();

            names.add(LocalizedStrings.localize("Automatic", "locale and country automatic setting"));
            values.add("");

            if( jList != null ){
                for (int i=0, l=jList.length(); i < l; i++) {
                    try {
                        JSONObject curr = jList.getJSONObject(i);
                        String code = (String) curr.keys().next();
                        values.add(code);
                        names.add(curr.getString(code));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            pref.setEntries(names.toArray(new CharSequence[names.size()]));
            // A null code becomes "", which selects the "Automatic" entry.
            if( defVal == null ) defVal = "";
            pref.setValue(defVal);
            pref.setEntryValues(values.toArray(new CharSequence[values.size()]));
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Runs the same steps for language, then country: rebuild the choices, then show the display
     * name of the selected code, or "Automatic" when no code is set.
     */
    final void refreshLocalePreferences(){
        ListPreference pref = (ListPreference)findPreference("settings.advanced.forced_locale_list");
        String code = localeCode;
        populateListPreference(code, localeList, pref);
        if( code != null && code.length() > 0 ){
            pref.setSummary(lookupDisplayName(localeList, code));
        } else {
            pref.setSummary(LocalizedStrings.localize("Automatic", "locale and country automatic setting"));
        }

        pref = (ListPreference)findPreference("settings.advanced.forced_country_list");
        code = countryCode;
        populateListPreference(code, countryList, pref);
        if( code != null && code.length() > 0 ){
            pref.setSummary(lookupDisplayName(countryList, code));
        } else {
            pref.setSummary(LocalizedStrings.localize("Automatic", "locale and country automatic setting"));
        }
    }

    final void refreshAccountPreferences() {
        TaggableUser user = com.cytetia.android.utils.UserSession.getCurrentUser();

        // URLs of two characters or fewer count as no picture: the profile falls back to the
        // no_pic drawable, while the cover keeps whatever icon it had.
        String profileUrl = user.getPictureUrl();
        if (profileUrl != null && profileUrl.length() > 2) {
            profilePicPref.setIconUrl(profileUrl);
        } else {
            profilePicPref.setIcon(getResources().getDrawable(R.drawable.no_pic));
        }

        String coverUrl = user.getCoverUrl();
        if (coverUrl != null && coverUrl.length() > 2) {
            coverPicPref.setIconUrl(coverUrl);
        }
        coverPicPref.enableLargeLayout();

        firstNamePref.setSummary(user.getFirstName());
        lastNamePref.setSummary(user.getLastName());
        emailPref.setSummary(user.getEmail());
        phonePref.setSummary(user.getPhone());
        bioPref.setSummary(user.getBio());
        locationPref.setSummary(user.getLocation());
        animalPref.setSummary(user.getSpiritAnimal());
        relationshipPref.setSummary(user.getRelationshipName());
        dobPref.setSummary(user.getDateOfBirthText());

        Date dob = user.getDateOfBirth();
        if (dob != null) {
            // Formatted with DatePreference's own format so the picker opens on the stored date; a
            // null date leaves the picker's previous value.
            dobPref.setDate(DatePreference.getDateFormat().format(dob));
        }

        // Each "show on profile" box is only enabled when that service is linked, and is checked
        // when the matching profile is present; a disabled box keeps its last checked state.
        if (user.getServiceLogin("facebook") != null) {
            showFacebookPref.setChecked(user.getFacebookProfile() != null);
            showFacebookPref.setEnabled(true);
        } else {
            showFacebookPref.setEnabled(false);
        }
        if (user.getServiceLogin("twitter") != null) {
            showTwitterPref.setChecked(user.getTwitterProfile() != null);
            showTwitterPref.setEnabled(true);
        } else {
            showTwitterPref.setEnabled(false);
        }
        if (user.getServiceLogin("instagram") != null) {
            showInstagramPref.setChecked(user.getInstagramProfile() != null);
            showInstagramPref.setEnabled(true);
        } else {
            showInstagramPref.setEnabled(false);
        }

        // Converted to a string to match the index values set up in initAccountPreferences, for
        // example 2 becomes "2".
        String relationship = user.getRelationship() + "";
        relationshipPref.setValue(relationship);
    }

    final void refreshFacebookSharing() {
        // Only the Facebook sharing box is refreshed here; the Twitter box keeps its current
        // state.
        facebookSharingPref.setChecked(com.cytetia.android.utils.UserSession.getCurrentUser().isFacebookSharingEnabled());
    }

    void refreshNotificationPreferences() {
        // getBoolean throws when a key is missing or not a boolean; the catch stops there, so
        // boxes set before the failing key keep their new values and the rest keep their old ones.
        JSONObject notificationSettings = com.cytetia.android.utils.UserSession.getCurrentUser().getNotificationSettings();
        try {
            Log.d("SettingsActivity", "Set push notification settings - New like:" + notificationSettings);
            newLikePref.setChecked(notificationSettings.getBoolean("like_your_video"));
            taggedPref.setChecked(notificationSettings.getBoolean("tagged"));
            newFollowerPref.setChecked(notificationSettings.getBoolean("followed_you"));
            newCommentPref.setChecked(notificationSettings.getBoolean("comment"));
            videoUploadedPref.setChecked(notificationSettings
                    .getBoolean("video_finished_uploading"));
            newFeedVideoPref.setChecked(notificationSettings
                    .getBoolean("new_video_in_your_feed"));
            videoViewedByFriendPref.setChecked(notificationSettings.getBoolean("video_viewed_by_friend"));
        } catch (JSONException e) {

        }
    }

    void refreshPrivacyPreferences() {
        // Mode 0 checks the first box, 1 the second and 2 the third; any other value leaves all
        // three unchecked.
        manuallyApprovePref.setChecked(com.cytetia.android.utils.UserSession.getCurrentUser().getApprovalMode() == 0);
        autoApprovePref.setChecked(com.cytetia.android.utils.UserSession.getCurrentUser().getApprovalMode() == 1);
        approveAllPref.setChecked(com.cytetia.android.utils.UserSession.getCurrentUser().getApprovalMode() == 2);
    }

    @SuppressWarnings("deprecation")
    void showDialogWithArgs(int id, Bundle args){
        // A caller's bundle is changed in place by adding "dialog_id". For example, the first call
        // for DIALOG_SAVING runs showDialog(1, {dialog_id: 1}), and a later call for any kind uses
        // id 2, 3 and so on.
        if( args == null ) args = new Bundle(1);
        args.putInt("dialog_id", id);
        showDialog(++dialogCounter, args);
    }

    void showDialogById(int id) {
        // For dialog kinds that need no extra arguments.
        showDialogWithArgs(id, null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop so the analytics library can track when this screen
        // is visible.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

}
