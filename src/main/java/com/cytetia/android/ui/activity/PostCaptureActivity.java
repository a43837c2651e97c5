/*
 * Shows the screen where a just-recorded video gets a title, a privacy level and share targets
 * before it is approved for upload. Encoding state comes first from the intent extras, then from
 * SCVideoUploader.isVideoEncoded, and after that from local broadcasts handled by the receiver.
 * The receiver sets isEncoded and encodingProgress and calls updateEncodingViews, which swaps the
 * progress bar for the posting block. The privacy buttons act as a single-choice group, and the
 * share buttons toggle keys in servicesToShare. clickPost checks the title, and submitPost hands
 * the title, privacy and services to SCVideoUploader.approveVideo, then finishes with RESULT_OK.
 */
package com.cytetia.android.ui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.cytetia.android.R;
import com.cytetia.android.ui.widget.SCToggleButton;
import com.cytetia.android.utils.Analytics;
import com.cytetia.android.utils.ImageLoader;
import com.cytetia.android.utils.LocalizedStrings;
import com.cytetia.android.utils.Preferences;
import com.cytetia.android.utils.SCVideoUploader;
import com.cytetia.android.utils.ShareService;
import com.cytetia.android.utils.ShareServices;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PostCaptureActivity extends SherlockFragmentActivity {
    private static final String TAG = "PostCaptureActivity";

    /**
     * True once the video is ready to post; while false the posting block stays hidden. It is set
     * from the intent (default true), from SCVideoUploader and from the receiver.
     */
    boolean isEncoded = false;

    /**
     * Last progress value, taken from the intent or a progress broadcast; updateEncodingViews puts
     * it into the bar whenever the waiting views are shown.
     */
    int encodingProgress = 2;

    private CompoundButton publicOption;

    private CompoundButton followersOption;

    private CompoundButton privateOption;

    private ProgressBar encodingProgressBar;

    /**
     * Key passed to SCVideoUploader for both the encoded check and the approval; when it is null,
     * submitPost skips approval but still finishes.
     */
    String videoPhoneTag;

    /**
     * Location opened by the preview button; a null value makes the button do nothing.
     */
    String videoUrl;

    /**
     * Keys of the services the post will be shared on; populateShareOptions rebuilds it and each
     * service button toggles its own key.
     */
    HashSet<String> servicesToShare;

    /**
     * Reacts to the four actions registered in onCreate. Progress only moves the bar; muxing start
     * and encoding done flip isEncoded and refresh the views; failure shows a dialog that closes
     * the activity.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if ("cytetia.video_encoding_progress".equals(intent.getAction())) {
                int progress = intent.getIntExtra("encoding_progress", 0);
                encodingProgress = progress;
                // Values of 2 or less are stored in encodingProgress but not drawn, and the null
                // check guards the bar reference, which onCreate assigns only after registering
                // the receiver.
                if (progress > 2 && encodingProgressBar != null) {
                    encodingProgressBar.setProgress(progress);
                }
            } else if ("cytetia.video_muxing_started".equals(intent.getAction())) {
                // A muxing start puts the screen back into the waiting state even if it was
                // already showing the posting block.
                isEncoded = false;
                updateEncodingViews();
            } else if ("cytetia.video_encoding_done".equals(intent.getAction())) {
                isEncoded = true;
                updateEncodingViews();
            } else if ("cytetia.video_encoding_failed".equals(intent.getAction())) {
                Analytics.logEvent("[ERROR] post capture encoding failed");
                // The dialog's only button finishes the activity, so after a failure the posting
                // block is never reached.
                new AlertDialog.Builder(PostCaptureActivity.this)
                        .setMessage(
                                LocalizedStrings
                                        .get("Server error during video encoding. Try to record another.",
                                                "Video encoding failed"))
                        .setPositiveButton(LocalizedStrings.get("Ok", "Ok button"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        PostCaptureActivity.this.finish();
                                    }
                                }).show();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same receiver is added once per action, and the single unregisterReceiver call in
        // onDestroy removes it from all four.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("cytetia.video_encoding_progress"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("cytetia.video_encoding_done"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("cytetia.video_encoding_failed"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("cytetia.video_muxing_started"));

        setContentView(R.layout.activity_post_capture);

        Intent intent = getIntent();
        if (intent != null) {
            videoPhoneTag = intent.getStringExtra("video_phone_tag");
            videoUrl = intent.getStringExtra("video_url");
            // A missing extra counts as encoded; an explicit false is checked again below against
            // SCVideoUploader.
            isEncoded = intent.getBooleanExtra("is_encoded", true);
            encodingProgress = intent.getIntExtra("encoding_progress",
                    encodingProgress);
        }

        getSupportActionBar().setTitle(
                LocalizedStrings.get("Share & Post", "Share & Post screen title"));

        setupPreviewButton();

        ((TextView) findViewById(R.id.edit_title)).setHint(LocalizedStrings.get("Title",
                "Title hint"));

        ((TextView) findViewById(R.id.label_privacy)).setText(LocalizedStrings.get("Privacy",
                "Privacy screen"));

        setupPrivacyOptions();

        ((TextView) findViewById(R.id.label_share)).setText(LocalizedStrings.get("Share",
                "Share screen"));

        ((TextView) findViewById(R.id.button_post)).setText(LocalizedStrings.get("Post!",
                "Post screen"));

        ((TextView) findViewById(R.id.terms_agreement)).setText(LocalizedStrings.get(
                "By clicking Post! you agree to our terms of service.", "Terms"));

        ((TextView) findViewById(R.id.progress_text)).setText(LocalizedStrings.get(
                "Encoding your video... Please wait", "Video encoding"));

        encodingProgressBar = (ProgressBar) findViewById(R.id.encoding_progress);

        // Only a false value triggers the uploader check, so a true extra is never overridden.
        if (!isEncoded) {
            isEncoded = SCVideoUploader.isVideoEncoded(videoPhoneTag);
            Log.d(TAG, "SCVideoUploader.isVideoEncoded returned: " + isEncoded);
        }
        // Records whether the screen opened while encoding was still running.
        Analytics.logEvent("post capture show", "encoding", !isEncoded);

        // Must run after encodingProgressBar is assigned, because updateEncodingViews dereferences
        // it.
        updateEncodingViews();

        // Default options
        publicOption.setChecked(true);

        // Resets servicesToShare to the services selected by default and lays out one button per
        // available service.
        populateShareOptions();
    }

    /**
     * Shows either the progress text and bar or the posting block, never both, chosen by
     * isEncoded; called from onCreate and from the receiver.
     */
    final void updateEncodingViews() {

        if (!isEncoded) {
            findViewById(R.id.progress_text).setVisibility(View.VISIBLE);
            encodingProgressBar.setVisibility(View.VISIBLE);
            // Restores the stored value each time the waiting views reappear, for example after a
            // muxing broadcast.
            encodingProgressBar.setProgress(encodingProgress);
            findViewById(R.id.posting_block).setVisibility(View.GONE);
        } else {
            findViewById(R.id.progress_text).setVisibility(View.GONE);
            encodingProgressBar.setVisibility(View.GONE);
            findViewById(R.id.posting_block).setVisibility(View.VISIBLE);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.post_capture_menu, menu);
        // The title is localized at runtime, replacing the text from the menu resource.
        menu.findItem(R.id.menu_delete).setTitle(LocalizedStrings.get("Delete", "Menu item"));
        return super.onCreateOptionsMenu(menu);
    }

    private void setupPreviewButton() {

        ((TextView) findViewById(R.id.label_preview)).setText(LocalizedStrings.get("Preview",
                "Preview screen"));

        TextView previewBtn = (TextView) findViewById(R.id.preview);
        previewBtn.setText(LocalizedStrings.get("Preview Video", "Preview button"));
        previewBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a URL there is nothing to play, so the tap is ignored.
                if (videoUrl == null) {
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Asks the system for any app that can play MP4 content from this URI.
                intent.setDataAndType(Uri.parse(videoUrl), "video/mp4");
                startActivity(intent);
            }
        });
    }

    /**
     * Makes the three privacy buttons behave as a single-choice group and keeps
     * privacy_description in step with the checked button.
     */
    private void setupPrivacyOptions() {

        publicOption = (CompoundButton) findViewById(R.id.option_public);
        publicOption.setText(LocalizedStrings.get("Public", "Privacy public"));

        followersOption = (CompoundButton) findViewById(R.id.option_followers);
        followersOption.setText(LocalizedStrings.get("Followers", "Privacy followers"));

        privateOption = (CompoundButton) findViewById(R.id.option_private);
        privateOption.setText(LocalizedStrings.get("Private", "Privacy private"));

        // Maps each button to its description; every click handler walks this shared map to
        // uncheck the other buttons.
        final HashMap<CompoundButton, String> options = new HashMap<CompoundButton, String>();

        String publicDescription = LocalizedStrings.get("Everyone can see this video.",
                "Privacy public description");
        options.put(publicOption, publicDescription);

        options.put(followersOption, LocalizedStrings.get(
                "My followers and people I share with can see this video.",
                "Privacy followers description"));

        options.put(privateOption,
                LocalizedStrings.get("Only people I share with can see this video.",
                        "Privacy private description"));

        ((TextView) findViewById(R.id.privacy_description)).setText(publicDescription);

        for (Map.Entry<CompoundButton, String> o : options.entrySet()) {
            // Copied into a final local so each listener shows its own button's description.
            final String description = o.getValue();
            o.getKey().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (Map.Entry<CompoundButton, String> x : options.entrySet()) {
                        // Checks only the tapped button, compared by identity, and clears the
                        // other two; tapping Followers, for example, leaves Public and Private
                        // unchecked.
                        x.getKey().setChecked(x.getKey() == v);
                    }
                    ((TextView) findViewById(R.id.privacy_description)).setText(description);
                }
            });
        }
    }

    /**
     * Skips unavailable services and counts only the shown ones, so the index passed to
     * addServiceButton has no gaps: with A, B (unavailable) and C, C gets index 1.
     */
    private void populateShareOptions() {

        servicesToShare = new HashSet<String>();

        RelativeLayout shareContainer = (RelativeLayout) findViewById(R.id.share_options);
        // Removes old buttons so repeated calls do not stack them.
        shareContainer.removeAllViews();

        int i = 0;
        for (ShareService s : ShareServices.getAll()) {
            if (s.isUnavailable()) {
                continue;
            }

            if (s.isSelectedByDefault()) {
                servicesToShare.add(s.getKey());
            }

            addServiceButton(shareContainer, s, i);
            ++i;
        }
    }

    /**
     * Loads the active or the plain icon depending on selected. On success it clears the loading
     * background and shows the bitmap; on rejection it only logs, and the loading background
     * stays.
     */
    private void loadServiceIcon(ShareService s, final ImageButton view, boolean selected) {
        ImageLoader.getInstance().getLoader()
                .load(selected ? s.getActiveIconUrl() : s.getIconUrl(), new RequestCallback() {
                    @Override
                    public void onComplete(Response r) {
                        view.setBackgroundResource(0);
                        view.setImageBitmap(r.getBitmap());
                    }

                    @Override
                    public void onRejected(Response r) {
                        Log.e(TAG, "No icon for shareable service.");
                    }
                });
    }

    /**
     * Buttons form a three-column grid by index i. Example with h=40 and margin=10:
     * w=(int)51.6=51. For i=4 (column 1, row 1), leftMargin=(int)51.6+10=61 and
     * topMargin=(10+40)*1=50.
     */
    private void addServiceButton(RelativeLayout shareContainer, final ShareService service, int i) {
        ImageButton serviceButton = new ImageButton(this);

        int margin = getResources().getDimensionPixelSize(R.dimen.horizontal_margin);

        serviceButton.setBackgroundResource(R.drawable.service_share_loading);

        int h = getResources().getDimensionPixelSize(R.dimen.widget_height);
        int w = (int) (h * 1.29);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
        lp.leftMargin = (int) (h * 1.29 * (i % 3));
        // The first column keeps a zero left margin; each later column adds one gap per column
        // before it.
        if (lp.leftMargin > 0) {
            lp.leftMargin += (i % 3) * margin;
        }
        // The first row stays at the top; i/3 picks the row, and each row sits one button height
        // plus one gap lower.
        if (i > 2) {
            lp.topMargin = (margin + h) * (i / 3);
        }
        serviceButton.setLayoutParams(lp);
        shareContainer.addView(serviceButton);

        serviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String key = service.getKey();
                // Toggles the key, then reloads the icon so its look matches the new state.
                if (servicesToShare.contains(key)) {
                    servicesToShare.remove(key);
                } else {
                    servicesToShare.add(key);
                }
                loadServiceIcon(service, (ImageButton) view, servicesToShare.contains(key));
            }
        });

        // The first icon reflects the default selection that populateShareOptions made before this
        // call.
        loadServiceIcon(service, serviceButton, servicesToShare.contains(service.getKey()));
    }

    // Click handlers

    public void preview(View v) {
    }

    /**
     * Posts at once when a title is present or the disable_prompt_on_empty_title preference is on;
     * otherwise it asks first, and only Yes calls submitPost.
     */
    public void clickPost(View view) {

        String videoTitle = ((TextView) findViewById(R.id.edit_title)).getText().toString();

        boolean canSubmit = ((videoTitle != null) && (videoTitle.length() != 0))
                || Preferences.getBoolean("disable_prompt_on_empty_title", false);

        if (!canSubmit) {
            Analytics.logEvent("post capture prompt for title");

            new AlertDialog.Builder(this)
                    .setMessage(
                            LocalizedStrings.get("Post video without title?",
                                    "message when user saves video with no title"))
                    .setNegativeButton(LocalizedStrings.get("No", "No button"), null)
                    .setNeutralButton(LocalizedStrings.get("Yes", "Yes button"),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    submitPost();
                                }
                            }).show();
        } else {
            submitPost();
        }
    }

    /**
     * Reads the checked privacy button and the selected services, logs them, approves the video,
     * shows a toast and closes.
     */
    final void submitPost() {

        String videoTitle = ((TextView) findViewById(R.id.edit_title)).getText().toString();

        // Privacy codes are private 0, followers 1 and public 2. The checks run from most to least
        // restrictive, and 2 remains when no button is checked.
        int privacy = 2;
        if (((SCToggleButton) findViewById(R.id.option_private)).isChecked()) {
            privacy = 0;
        } else if (((SCToggleButton) findViewById(R.id.option_followers)).isChecked()) {
            privacy = 1;
        } else if (((SCToggleButton) findViewById(R.id.option_public)).isChecked()) {
            privacy = 2;
        }

        // Stays null when no service is selected, so approveVideo receives null rather than an
        // empty object.
        JSONObject servicesJson = null;
        int nbServiceSharedOn = 0;
        if (servicesToShare != null && servicesToShare.size() > 0) {
            servicesJson = new JSONObject();

            for (String service : servicesToShare) {
                ++nbServiceSharedOn;
                try {
                    // Each selected key is stored with an empty string value; two selections give
                    // two keys and an nbServiceSharedOn of 2.
                    servicesJson.put(service, "");
                } catch (JSONException e) {
                }
            }
        }

        Analytics.logEvent("post capture approve video", "privacy_level", privacy, "title_length",
                videoTitle.length(), "nbServiceSharedOn", nbServiceSharedOn);

        Log.i(TAG, "Got title " + videoTitle + " privacy " + privacy + " - servicesToShare "
                + servicesJson);

        if (videoPhoneTag != null) {
            SCVideoUploader.approveVideo(videoPhoneTag, videoTitle, privacy, servicesJson);
        }

        LayoutInflater inflater = getLayoutInflater();
        // The toast is built from the black_text_toast layout and centered vertically; it uses the
        // application context, so it stays visible after finish.
        View layout = inflater.inflate(R.layout.black_text_toast,
                (ViewGroup) findViewById(R.id.toast_layout_root));
        Toast toast = new Toast(getApplicationContext());

        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();

        // Sets RESULT_OK for the starting activity before closing.
        setResult(RESULT_OK);
        finish();
    }

    public void goBack(View v) {

    }

    /**
     * Back does not leave directly but asks first. No, Save only closes the dialog, while Yes,
     * Delete dismisses it and finishes the activity.
     */
    @Override
    public void onBackPressed() {
        String title = LocalizedStrings.get("Delete Video?", "Title of video delete prompt");
        String body = LocalizedStrings.get("Are you sure you want to delete your video?",
                "message in video deletion prompt");
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(body)
                .setNeutralButton(LocalizedStrings.get("No, Save", "Save video button"),
                        null)
                .setNegativeButton(LocalizedStrings.get("Yes, Delete", "Delete video button"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                                finish();
                            }
                        }).show();
    }

    /**
     * Menu route to the same prompt as the back key; returning true marks the item as handled.
     */
    public boolean deleteVideoFromMenu(MenuItem item) {
        onBackPressed();
        return true;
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

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // One call removes the receiver from all four actions it was registered for.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }
}
