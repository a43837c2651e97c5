/*
 * Shows a five-step progress screen while a newly created account is set up, then opens
 * MainActivity. A Handler runs tick once a second; each tick moves the display one step further
 * after every stepDurationMs and asks UserApi for the user status again. handleStatusResponse
 * reads each status reply: found friends can jump the display forward, and any next_action other
 * than "wait" starts a two-second wait before MainActivity opens. Using up all five steps also
 * opens MainActivity. currentStep, lastStepTime and goodToGoTime are shared by tick and
 * handleStatusResponse, and updateStepViews redraws the screen from them.
 */
package com.cytetia.android.ui.activity;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.cytetia.android.R;
import com.cytetia.android.api.UserApi;
import com.cytetia.android.utils.Analytics;
import com.cytetia.android.utils.LocalizedStrings;
import com.cytetia.android.utils.NotificationBadges;
import com.cytetia.android.utils.Preferences;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountCreatingSpinnerActivity extends SherlockActivity {
    private BroadcastReceiver statusReceiver = new StatusReceiver(this); // to process server status replies
    /**
     * Index of the step in progress, from 0 to nbSteps; it equals nbSteps once every step is shown
     * as done.
     */
    private int currentStep = 0 ;
    /**
     * Replaced in onCreate by the stored preference, when one exists.
     */
    private int stepDurationMs = 3000 ; // duration of each step in millis
    /**
     * One interval sets both the polling rate and the redraw rate.
     */
    private int tickIntervalMs = 1000 ;
    private int nbSteps = 5 ;
    /**
     * The step that was current at the last redraw; updateStepViews animates only that step when
     * it becomes done.
     */
    private int previousStep = 0 ;
    private Runnable tickRunnable ;
    private Handler handler ;
    private long startTime = 0 ; // for stats
    /**
     * Start of the current timed step; it moves forward by whole step durations rather than to the
     * tick time.
     */
    private long lastStepTime = 0 ;
    /**
     * Zero means no go-ahead has come yet; once set, steps stop advancing and tick waits two
     * seconds before launching.
     */
    private long goodToGoTime = 0;

    private ArrayList<TextView> stepTexts ;
    private ArrayList<ImageView> stepChecks ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver is registered before the first status request is sent, so an early reply is
        // not missed.
        stepDurationMs = Preferences.getInt("auto_advance_account_creation_step_time", stepDurationMs) ;
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, new IntentFilter("cytetia.api_user_status_response"));
        // inflate UI
        setContentView(R.layout.activity_account_creating_spinner);
        Analytics.logEvent("show account creating view");
        // Must run before updateStepViews, which indexes into the lists built here.
        initViews();
        requestAccountStatus();
        updateStepViews();

        startTime = System.currentTimeMillis(); // for future reference
        lastStepTime = startTime ;
        tickRunnable = new TickRunnable(this);
        handler = new Handler();
        // The first tick comes one interval after creation.
        handler.postDelayed(tickRunnable, tickIntervalMs);

        getSupportActionBar().hide();
    }

    private void requestAccountStatus() {
        UserApi.requestUserStatus(); // reply arrives through statusReceiver
    }

    /*
    * processes response from server: status of operations performed by server
    * */
    final void handleStatusResponse(JSONObject json){
        try {
            Log.d("AccountCreatingSpinnerActivity", "json: " + json);
            // getInt and getString throw if their key is missing; the catch then skips the rest of
            // the reply.
            int followingNoRobot = json.getInt("nb_following_no_robot");
            Log.d("AccountCreatingSpinnerActivity", "fffFound friends: " + followingNoRobot);
            if (followingNoRobot > 0) { // friends found: skip ahead to the friends step
                Log.i("AccountCreatingSpinnerActivity", "Found friends: " + followingNoRobot);
                // From step 0 or 1 the display jumps to step 3, so steps 0 to 2 show as done.
                // Example: at step 1 with 4 friends, steps 0 to 2 turn red and step 1 fades in. A
                // reply that arrives while step 2 is current leaves the step unchanged.
                if (currentStep < 2){
                    currentStep = 3 ;
                    updateStepViews();
                }
                // grab locale-specific
                String step2Text = LocalizedStrings.localize("Finding friends... Found %d!",
                                            "Account creation spinner step");
                // Index 2 is the "Finding friends..." row. It is relabelled with the count even
                // when no jump happened.
                stepTexts.get(2).setText(String.format(step2Text, followingNoRobot)); // show it instead
            }
            String nextAction = json.getString("next_action");
            Log.d("AccountCreatingSpinnerActivity", "Got response - next action: " + nextAction);
            // Each reply that is not "wait" calls onGoodToGo again, which resets goodToGoTime and
            // logs another event.
            if (nextAction != null && nextAction.equals("wait")) {
                Log.d("AccountCreatingSpinnerActivity", "Got response, should wait ...");
            } else
                // good to go!
                onGoodToGo();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
    * createFadeAnimation creates a fade in / out animation for text / checkmarks when changing states
    * @return a fade animation
    * */
    AlphaAnimation createFadeAnimation(float startAlpha, float endAlpha, int duration){
        AlphaAnimation fadeAnim = new AlphaAnimation(startAlpha, endAlpha);
        fadeAnim.setDuration(duration);
        // Fill-after keeps the view at the end alpha once the animation ends.
        fadeAnim.setFillAfter(true);
        fadeAnim.setInterpolator(new DecelerateInterpolator());
        fadeAnim.setRepeatCount(0);
        return fadeAnim ;
    }
    /*
    * updateStepViews refreshes completion states for current step
    * pre-existing completion states are maintained as new ones are made.
    */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void updateStepViews() {
        for (int step = 0; step < nbSteps; ++step) {
            if (step == currentStep) {
                // current step: dimmed text and check mark
                stepTexts.get(step).setTextColor(getResources().getColor(R.color.account_creation_view_text_red));
                // The red colour is set first and then dimmed; the opposite order would lose the
                // dim.
                stepTexts.get(step).setTextColor(stepTexts.get(step).getTextColors().withAlpha(0x55)); // dim
                stepChecks.get(step).setVisibility(View.VISIBLE);
                try {
                    // setAlpha(float) exists only from Honeycomb. On older systems the catch falls
                    // back to ImageView.setAlpha(int) on a 0–255 scale, where 40 is about 0.16.
                    stepChecks.get(step).setAlpha(0.3f);
                }
                catch (NoSuchMethodError e) {
                    stepChecks.get(step).setAlpha(40);
                }
            } else if (step < currentStep) {
                // done: show completion
                stepTexts.get(step).setTextColor(getResources().getColor(R.color.account_creation_view_text_red));
                // Only the step that was current at the last redraw fades in. Steps skipped by a
                // jump turn done without animation.
                if (previousStep == step) { // transition to new step
                    stepTexts.get(step).startAnimation(createFadeAnimation(0.3f, 1.0f, 500)) ;
                }
                stepTexts.get(step).setTextColor(stepTexts.get(step).getTextColors().withAlpha(0xff)); // brighten
                stepChecks.get(step).setVisibility(View.VISIBLE);
                if (previousStep == step) {
                    stepChecks.get(step).startAnimation(createFadeAnimation(0.3f, 1.0f, 500));
                }
                // Fully opaque, on the same two scales as the dimming above.
                try {
                    stepChecks.get(step).setAlpha(1.0f);
                }
                catch (NoSuchMethodError e) {
                    stepChecks.get(step).setAlpha(0xff);
                }
            } else {
                // upcoming step: grey text, no check mark
                stepTexts.get(step).setTextColor(stepTexts.get(step).getTextColors().withAlpha(0xff));
                stepTexts.get(step).setTextColor(getResources().getColor(R.color.account_creation_view_text_grey));
                // GONE hides the check mark without keeping its space.
                stepChecks.get(step).setVisibility(View.GONE);
            }
        }
        // Stored last, so the next redraw can tell which step was just left.
        previousStep = currentStep ;
    }

    // handles Runnable ticks : updates progress based on time, queries server...
    final void tick() {
        long time = System.currentTimeMillis() - lastStepTime ;
        Log.d("AccountCreatingSpinnerActivity", "ticker - time since last step increase: " + time);
        // The comparison is strict. With a 3000 ms step and 1000 ms ticks, the step usually
        // advances on the tick just after each 3 s mark, so five steps use up about 15 s or a
        // little more.
        if (time > stepDurationMs && goodToGoTime == 0) {
            // Adding the duration, rather than resetting to now, keeps the steps in line with
            // startTime even when ticks run late.
            lastStepTime += stepDurationMs ; // resets after step duration millis
            currentStep += 1;
            updateStepViews();
            // When the count reaches 5 every step has shown as done. The early return skips the
            // repost, so the ticking stops.
            if (currentStep >= nbSteps) { // exhausted allocated time
                onTimeout();
                return ;
            }
        }
        if (goodToGoTime > 0) {
            if (System.currentTimeMillis() - goodToGoTime > 2000) {
                // have we waited long enough ?
                Log.d("AccountCreatingSpinnerActivity", "Enough waited to move on - Launching main view...");
                launchMainActivity();
            }
        } else {
            // The status is requested again only while no go-ahead has come.
            requestAccountStatus(); // continue probing until exhaustion of time
        }
        // Each tick schedules the next one; onDestroy removes the pending one.
        handler.postDelayed(tickRunnable, tickIntervalMs); // reposts itself before exit
    }

    private void onTimeout() {
        Log.i("AccountCreatingSpinnerActivity", "Timeout | step: " + currentStep);
        Analytics.logEvent("account creation spinner timeout",
                "seconds", (System.currentTimeMillis() - startTime) / 1000L,
                "step", currentStep);
        launchMainActivity();
    }

    private void onGoodToGo() {
        Log.i("AccountCreatingSpinnerActivity", "GoodToGo | step: " + currentStep);
        Analytics.logEvent("account creation spinner good_to_go",
                "seconds", (System.currentTimeMillis() - startTime) / 1000L,
                "step", currentStep);
        // tick reads this time to stop advancing steps and to measure the two-second wait.
        goodToGoTime = System.currentTimeMillis();
    }

    private void launchMainActivity() {
        NotificationBadges.setFlag("account_creation_spinner_shown", true);
        // start root activity with account_creation_spinner_shown set
        Intent i = new Intent(this, MainActivity.class);
        // CLEAR_TOP removes any activities above an existing MainActivity in the task. finish then
        // removes this screen.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    /* Initializes Views refs as variables and localizes strings */
    private void initViews() {
        TextView step1TextView = (TextView) findViewById(R.id.step_1);
        step1TextView.setText(LocalizedStrings.localize("Creating account...",
                "Account creation spinner step"));
        TextView step2TextView = (TextView) findViewById(R.id.step_2);
        step2TextView.setText(LocalizedStrings.localize("Setting up video filters...",
                "Account creation spinner step"));
        TextView step3TextView = (TextView) findViewById(R.id.step_3);
        step3TextView.setText(LocalizedStrings.localize("Finding friends...",
                "Account creation spinner step"));
        TextView step4TextView = (TextView) findViewById(R.id.step_4);
        step4TextView.setText(LocalizedStrings.localize("Populating video feed...",
                "Account creation spinner step"));
        TextView step5TextView = (TextView) findViewById(R.id.step_5);
        step5TextView.setText(LocalizedStrings.localize("Populating activity feed...",
                "Account creation spinner step"));

        // List order sets the indexes: step_1 is index 0 and step_5 is index 4. nbSteps must not
        // be larger than these lists.
        stepTexts = new ArrayList<TextView>();
        stepChecks = new ArrayList<ImageView>();

        stepTexts.add((TextView) findViewById(R.id.step_1));
        stepTexts.add((TextView) findViewById(R.id.step_2));
        stepTexts.add((TextView) findViewById(R.id.step_3));
        stepTexts.add((TextView) findViewById(R.id.step_4));
        stepTexts.add((TextView) findViewById(R.id.step_5));

        stepChecks.add((ImageView) findViewById(R.id.step_1_check));
        stepChecks.add((ImageView) findViewById(R.id.step_2_check));
        stepChecks.add((ImageView) findViewById(R.id.step_3_check));
        stepChecks.add((ImageView) findViewById(R.id.step_4_check));
        stepChecks.add((ImageView) findViewById(R.id.step_5_check));
    }

    @Override
    protected void onDestroy() {
        // Matches the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        if (handler != null) {
            try {
                // Removing the pending tick stops tick from running after the activity is
                // destroyed.
                handler.removeCallbacks(tickRunnable);
            } catch (Exception err) {}
            handler = null;
            tickRunnable = null;
        }
        super.onDestroy();
    }


    // Google analytics for GA calls ---------------------------------------------------------------------
    @Override
    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
}
