/*
 * Binds rows of a people cursor to list_item_user rows, each with a picture, a name, a follow or
 * unfollow button and a progress spinner. The adapter starts with no cursor, and rows appear once
 * the caller hands one to CursorAdapter, for example through changeCursor or swapCursor.
 * CursorAdapter calls newView to inflate a row and bindView to fill it from the cursor's current
 * position. bindView reads columns by the fixed indexes in Query, so the cursor must use
 * Query.PROJECTION in that order. Clicks go to the caller's listener, which receives only the
 * button and must read the urlkey and followed state from its tags.
 */
package com.cytetia.android.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytetia.android.R;
import com.cytetia.android.util.ImageDownloader;

import java.util.HashSet;
import java.util.Set;

public class PeopleAdapter extends CursorAdapter {

    /**
     * Kept as an Activity rather than a plain Context because newView uses its getLayoutInflater.
     */
    private final Activity mContext;
    private final View.OnClickListener mListener;
    private final ImageDownloader imageDownloader = ImageDownloader.getInstance();
    private final Resources mRes;

    /**
     * When false, the button is hidden on rows the user already follows, so this list allows
     * following but not unfollowing.
     */
    private final boolean mAllowUnfollow;
    /**
     * Only changes the name colour here, and only real users get the clickable colour even when
     * this is true.
     */
    private final boolean mPeopleClickable;

    /**
     * Urlkeys whose request is in progress. The caller's own set is stored when one is passed, so
     * the caller can change it and rebind (for example with notifyDataSetChanged) to show or hide
     * spinners.
     */
    private final Set<String> mProgressUrlkeys;

    /**
     * Column order the cursor must follow: each int is the position of the matching name in
     * PROJECTION, so USER_NAME = 3 points at "user_name".
     */
    public interface Query {
        String[] PROJECTION = {
                "_id",
                "user_urlkey",
                "user_picture",
                "user_name",
                "user_followed_by_you",
                "user_following_you",
                "user_source",
        };

        int _ID = 0;
        int USER_URLKEY = 1;
        int USER_PICTURE = 2;
        int USER_NAME = 3;
        int USER_FOLLOWED_BY_YOU = 4;
        int USER_FOLLOWING_YOU = 5;
        int USER_SOURCE = 6;

    }

    public PeopleAdapter (Activity context,
                          View.OnClickListener listener,
                          boolean allowUnfollow,
                          boolean peopleClickable,
                          Set<String> progressUrlkeys) {

        super(context, null);
        mContext = context;
        mListener = listener;
        mRes = mContext.getResources();

        mAllowUnfollow = allowUnfollow;
        mPeopleClickable = peopleClickable;
        // A null set is replaced by an empty one, so bindView can call contains without a null
        // check and no spinner ever shows.
        mProgressUrlkeys = progressUrlkeys != null ? progressUrlkeys : new HashSet<String>();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = mContext.getLayoutInflater();
        final View view = inflater.inflate(R.layout.list_item_user, parent, false);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The urlkey tag on the whole row lets row click handlers find which user was tapped.
        final String urlkey = cursor.getString(Query.USER_URLKEY);
        view.setTag(R.id.viewtag_user_urlkey, urlkey);
        ImageView pictureView = (ImageView) view.findViewById(R.id.image);
        TextView nameView = (TextView) view.findViewById(R.id.name);
        Button followButton = (Button) view.findViewById(R.id.follow);
        View progressSpinner = view.findViewById(R.id.progress);

        String picture_url = cursor.getString(Query.USER_PICTURE);
        String name = cursor.getString(Query.USER_NAME);
        // The flag column is read as an int, and only exactly 1 counts as followed, so 0 or any
        // other value gives the Follow state.
        final boolean followed_by_you = cursor.getInt(Query.USER_FOLLOWED_BY_YOU) == 1;
        // Only the source "cytetia" counts as a real user; a null source is simply not real.
        final boolean isRealUser = "cytetia".equals(cursor.getString(Query.USER_SOURCE));

        nameView.setText(name);
        view.setTag(R.id.viewtag_user_urlkey, urlkey);
        view.setTag(R.id.viewtag_user_is_real, isRealUser);


        // Both branches set a colour because rows are recycled, and leaving one out would keep the
        // previous row's colour.
        if(mPeopleClickable && isRealUser)
            nameView.setTextColor(mRes.getColor(R.color.text_person_clickable));
        else
            nameView.setTextColor(mRes.getColor(R.color.text_person_nonclickable));


        // Loading goes through the shared ImageDownloader singleton, with the person placeholder
        // drawable passed as the last argument.
        imageDownloader.download(
                picture_url, pictureView, 0, R.drawable.img_person_thumb_missing);

        followButton.setFocusable(false); //if this button is focusable, the whole view isn't
        // These tags carry the row's state to the shared listener, since one listener serves every
        // row's button.
        followButton.setTag(R.id.viewtag_followed_by_you, followed_by_you);
        followButton.setTag(R.id.viewtag_user_urlkey, urlkey);
        followButton.setOnClickListener(mListener);

        // Followed rows get the dull Unfollow style, and unfollowed rows get the bright Follow
        // style with the button always visible. Each branch resets visibility, text, background
        // and colour, so a recycled row never keeps the other state's look.
        if(followed_by_you){
            followButton.setVisibility( mAllowUnfollow ? View.VISIBLE: View.GONE);
            followButton.setText(R.string.people_unfollow);
            followButton.setBackgroundResource(R.drawable.btn_toggle_dull);
            followButton.setTextColor(mRes.getColor(R.color.text_btn_toggle_dull));
        } else {
            followButton.setVisibility(View.VISIBLE);
            followButton.setText(R.string.people_follow);
            followButton.setBackgroundResource(R.drawable.btn_toggle_bright);
            followButton.setTextColor(mRes.getColor(R.color.text_btn_toggle_bright));
        }

        // The spinner shows only while this urlkey is in the progress set: with {"abc"}, the row
        // for abc shows it and every other row hides it.
        progressSpinner.setVisibility(
                mProgressUrlkeys.contains(urlkey) ? View.VISIBLE : View.GONE);


    }

}
