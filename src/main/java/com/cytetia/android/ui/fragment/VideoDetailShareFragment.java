/*
 * Shows a sharing footer under a video's details. A loader reads the video's row from the provider
 * and binds its first row into the embedded detail view. Per-service checkboxes are restored from
 * Prefs in onResume and saved back in onPause. Each checkbox is shown only while its service is
 * logged in, and the matching credential view only while it is not. A remaining-characters counter
 * for the status text is visible only when the Twitter checkbox is both shown and ticked.
 */
package com.cytetia.android.ui.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.cytetia.android.CytetiaIntent;
import com.cytetia.android.IdMaps;
import com.cytetia.android.R;
import com.cytetia.android.api.Api;
import com.cytetia.android.provider.ApiContract;
import com.cytetia.android.ui.adapter.VideoItemAdapter;
import com.cytetia.android.util.Prefs;
import com.cytetia.android.util.RequeryCursorLoader;
import com.cytetia.android.util.UIUtils;

import java.util.HashMap;

/**
 * A footer that appears on VideoDetails page that enables video sharing.
 */
public class VideoDetailShareFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * mVideoUrlkey is read from the arguments in onActivityCreated; mVideoTitle is set only
     * through setVideoTitle.
     */
    private String mVideoUrlkey, mVideoTitle;
    /**
     * Keyed by service id and filled in onCreateView from the IdMaps id tables; the key set of
     * this map drives the save and restore loops in onPause and onResume.
     */
    public HashMap<Integer,CheckBox> mCheckBox = new HashMap<Integer,CheckBox>();
    public HashMap<Integer,TextView> mCredential = new HashMap<Integer,TextView>();
    /**
     * Holds a zero for each service in the credential id table, set when the view is created.
     */
    public HashMap<Integer,Integer> mShareInFlight = new HashMap<Integer,Integer>();
    public EditText mStatusView;
    public TextView mStatusCharsView;
    public View mStatusCharsLayoutView;

    /** Sharing parameters */
    public boolean mCountCharacters;

    /** View of video details */
    private View mVideoDetailView;
    /** Base inflated view */
    private View mView;

    /** Adapter displaying current video */
    private CursorAdapter mVideoAdapter;

    /** Loader IDs */
    private static final int LOADER_VIDEO = 200;

    /** Extras */
    private static final String EXTRA_VIDEO_URLKEY = "video_urlkey";

    /** 
     * Creates a share fragment for the video with the given urlkey.
     */
    public static VideoDetailShareFragment newInstance(String video_urlkey) {
        // Keeps the urlkey in the arguments bundle so it is still available if the fragment is
        // recreated.
        final VideoDetailShareFragment f = new VideoDetailShareFragment();

        final Bundle args = new Bundle();
        args.putString(EXTRA_VIDEO_URLKEY, video_urlkey);
        f.setArguments(args);
        return f;
    }

    /**
     * Call to update video title; fills the status text if it is still empty.
     */
    public void setVideoTitle(String title) {
        mVideoTitle = title;
        // Only an empty status is filled, so text the user has typed is never overwritten;
        // mStatusView must already exist, so this needs onCreateView to have run.
        if ((mVideoTitle != null) && (TextUtils.isEmpty(mStatusView.getText())))
            mStatusView.setText(mVideoTitle);
    }

    @Override
    public void onActivityCreated(Bundle icicle) {
        super.onActivityCreated(icicle);

        // Must be set before initLoader, because onCreateLoader builds the video URI from it.
        mVideoUrlkey = getArguments().getString(EXTRA_VIDEO_URLKEY);

        // The adapter is created before the loader starts, because onLoadFinished binds through it
        // and may run as soon as initLoader is called.
        mVideoAdapter = new VideoItemAdapter(getActivity());

        // Start lookup for Video contents
        getLoaderManager().initLoader(LOADER_VIDEO, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_video_details_share,
                container, false);

        // View of video details.
        mVideoDetailView = mView.findViewById(R.id.video_detail);

        mStatusView = (EditText) mView.findViewById(R.id.status);
        mStatusCharsView = (TextView) mView.findViewById(R.id.status_chars);
        mStatusCharsLayoutView = mView.findViewById(R.id.status_chars);

        // Looks up each service's checkbox by the layout id mapped to that service.
        for (int service : IdMaps.mServiceCheckBoxId.keySet())
            mCheckBox.put(service, (CheckBox)mView.findViewById(IdMaps.mServiceCheckBoxId.get(service)));

        for (int service : IdMaps.mServiceCredentialId.keySet())
            mCredential.put(service, (TextView)mView.findViewById(IdMaps.mServiceCredentialId.get(service)));
        
        // Uses the credential table's keys, not the checkbox table's.
        for (int service : IdMaps.mServiceCredentialId.keySet())
            mShareInFlight.put(service,0);

        return mView;
    }

    public void onPause() {
        // Saves every checkbox state as that service's default before the fragment leaves the
        // foreground.
        for (int service : mCheckBox.keySet())
            Prefs.setServiceDefault(getActivity(), service, mCheckBox.get(service).isChecked());
        super.onPause();
    }  

    public void onResume() {
        super.onResume();

        for (int service : mCheckBox.keySet()) {
            Log.d("SHARE",String.format("service is %d",service));
            // Restores each checkbox from its saved default, so the ticks survive leaving and
            // reopening the screen.
            mCheckBox.get(service).setChecked(Prefs.getServiceDefault(getActivity(), service));
        }

        for (int service : mCheckBox.keySet()) {
            boolean logged_in = Api.serviceIsLoggedIn(Prefs.getAuthToken(getActivity()),service);
            Log.d("SHARE",String.format("service is %d; logged_in is %s",
                    service,Boolean.valueOf(logged_in).toString()));
            mCheckBox.get(service).setVisibility(logged_in ? View.VISIBLE : View.INVISIBLE);
            // A service may have a checkbox but no credential view, so only the checkbox's
            // visibility is set then.
            if (mCredential.get(service) != null) {
                mCredential.get(service).setVisibility(logged_in ? View.INVISIBLE : View.VISIBLE);
            }
        }

        // Runs after the checkboxes are restored, because the counter's visibility depends on the
        // Twitter checkbox state.
        adjustCharCounterVisibility();
        updateCharCounter();
    }

    public void adjustCharCounterVisibility() {
        // 101 is the Twitter service id
        boolean twitterLoggedIn = Api.serviceIsLoggedIn(Prefs.getAuthToken(getActivity()),CytetiaIntent.SERVICE_TWITTER);
        // Needs a checkbox registered under the Twitter service id; otherwise the get returns
        // null.
        boolean twitterSharingEnabled = mCheckBox.get(CytetiaIntent.SERVICE_TWITTER).isChecked();
        mStatusCharsLayoutView.setVisibility((twitterLoggedIn && twitterSharingEnabled) ? View.VISIBLE : View.INVISIBLE);
    }

    public void updateCharCounter() {
        // Reserves room for the video URL and one more character inside 140. For example, an
        // 80-character status with a 30-character URL leaves 140 - 80 - 1 - 30 = 29.
        final Integer charsRemaining = 140 - mStatusView.getText().length() - 1 - UIUtils.makeVideoUrl(mVideoUrlkey).length();

        // Below zero selects the error color, 0 to 5 the warning color, and anything higher the
        // okay color; for example, 29 remaining shows as okay and -1 as error.
        mStatusCharsView.setTextColor(getResources().getColor(charsRemaining < 0
                ? R.color.text_chars_remaining_error :
                charsRemaining <= 5
                ? R.color.text_chars_remaining_warning :
                R.color.text_chars_remaining_okay)
        );

        mStatusCharsView.setText(charsRemaining.toString());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Any id other than LOADER_VIDEO gets a null loader.
        Loader<Cursor> loader = null;
        switch (id) {
            case LOADER_VIDEO:
                loader = new RequeryCursorLoader(getActivity(),
                        ApiContract.PublicVideos.buildVideoUri(mVideoUrlkey), VideoItemAdapter.Query.PROJECTION,
                        null, null, null);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER_VIDEO:
                if (data != null) {
                    // Only the first row is bound, and only when the cursor has one.
                    if (data.moveToFirst()) {
                        // Bind cursor to header view
                        mVideoAdapter.bindView(mVideoDetailView, getActivity(), data);
                    }
                    // Puts the cursor back before its first row, so any other reader of this
                    // cursor starts from the beginning.
                    data.moveToPosition(-1);
                }

                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Nothing is released here, because the detail view only had a row bound and never kept a
        // cursor.
        switch (loader.getId()) {
        }
    }

}
