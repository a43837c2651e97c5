/*
 * Lists the people tagged in a video from a cursor whose columns follow Query.PROJECTION, offering
 * an Untag button only where the viewer may remove that tag. The constructor works out once
 * whether the viewing user owns the video. bindView then shows the button on every row for the
 * owner, and for anyone else only on their own row. Clicks go to the caller's listener, which
 * reads the row's urlkey from the button tag. A spinner shows for urlkeys in the caller's progress
 * set.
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

public class TaggedPeopleAdapter extends CursorAdapter {

    private final Activity mContext;
    private final View.OnClickListener mListener;
    private final ImageDownloader imageDownloader = ImageDownloader.getInstance();
    private final Resources mRes;

    /**
     * True only when the owner urlkey is non-null and equals the viewer's urlkey, so a null owner
     * never makes the viewer the owner.
     */
    private final boolean mIsVideoOwner;

    /**
     * Viewer's urlkey, compared with each row's urlkey so a viewer who does not own the video can
     * untag only their own row.
     */
    private final String mUserUrlkey;

    private final Set<String> mProgressUrlkeys;


    public interface Query {
        String[] PROJECTION = {
                "_id",
                "user_urlkey",
                "user_picture",
                "user_name",
                "user_source",
        };

        int _ID = 0;
        int USER_URLKEY = 1;
        int USER_PICTURE = 2;
        int USER_NAME = 3;
        int USER_SOURCE = 4;

    }

    public TaggedPeopleAdapter (Activity context,
                                         View.OnClickListener listener,
                                         String videoOwnerUrlkey,
                                         String userUrlkey,
                                         Set<String> progressUrlkeys) {

        super(context, null);
        mContext = context;
        mListener = listener;
        mIsVideoOwner = videoOwnerUrlkey != null && videoOwnerUrlkey.equals(userUrlkey);
        mUserUrlkey = userUrlkey;
        mRes = mContext.getResources();

        // A null set becomes an empty one, so no spinner ever shows.
        mProgressUrlkeys = progressUrlkeys != null ? progressUrlkeys : new HashSet<String>();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = mContext.getLayoutInflater();
        final View view = inflater.inflate(R.layout.list_item_tagged_person, parent, false);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The urlkey tag on the whole row lets row click handlers find which person was tapped.
        final String urlkey = cursor.getString(Query.USER_URLKEY);
        view.setTag(R.id.viewtag_user_urlkey, urlkey);
        ImageView pictureView = (ImageView) view.findViewById(R.id.image);
        TextView nameView = (TextView) view.findViewById(R.id.name);
        Button tagButton = (Button) view.findViewById(R.id.tag);
        View progressSpinner = view.findViewById(R.id.progress);

        String picture_url = cursor.getString(Query.USER_PICTURE);
        String name = cursor.getString(Query.USER_NAME);
        final boolean isRealUser = "cytetia".equals(cursor.getString(Query.USER_SOURCE));

        nameView.setText(name);
        view.setTag(R.id.viewtag_user_urlkey, urlkey);
        view.setTag(R.id.viewtag_user_is_real, isRealUser);


        // Both branches set a colour because rows are recycled.
        if(isRealUser)
            nameView.setTextColor(mRes.getColor(R.color.text_person_clickable));
        else
            nameView.setTextColor(mRes.getColor(R.color.text_person_nonclickable));

        imageDownloader.download(
                picture_url, pictureView, 0, R.drawable.img_person_thumb_missing);

        // the video owner may untag anyone; other users may only untag themselves
        final boolean mayUntag = mIsVideoOwner ||
                (mUserUrlkey != null && mUserUrlkey.equals(cursor.getString(Query.USER_URLKEY)));

        tagButton.setFocusable(false); //if this button is focusable, the whole view isn't
        tagButton.setTag(R.id.viewtag_user_urlkey, urlkey);

        // The text is the same for every row, because this list only removes tags and never adds
        // them.
        tagButton.setText(R.string.people_untag);

        // When the button is hidden, the listener is cleared too, so a recycled row that had one
        // does not keep it.
        if(mayUntag) {
            tagButton.setVisibility(View.VISIBLE);
            tagButton.setOnClickListener(mListener);
            tagButton.setBackgroundResource(R.drawable.btn_toggle_dull);
            tagButton.setTextColor(mRes.getColor(R.color.text_btn_toggle_dull));
        } else {
            tagButton.setVisibility(View.GONE);
            tagButton.setOnClickListener(null);
        }

        // The spinner shows only while this urlkey is in the progress set.
        progressSpinner.setVisibility(
                mProgressUrlkeys.contains(urlkey) ? View.VISIBLE : View.GONE);

    }

}
