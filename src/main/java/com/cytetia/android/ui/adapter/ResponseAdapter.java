/*
 * Renders responses from a cursor whose columns follow Query.PROJECTION, with each row either a
 * like or a comment. bindView chooses the kind by whether the message column is null. It shows the
 * matching sub-view of list_item_response and hides the other. bindLike or bindComment then fills
 * the text, and both first call bindCommon for the poster's picture and relative time. In both
 * kinds, the username at the start of the text is bold.
 */
package com.cytetia.android.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytetia.android.R;
import com.cytetia.android.util.ImageDownloader;

public class ResponseAdapter extends CursorAdapter {

    /**
     * Kept as an Activity because newView uses its getLayoutInflater.
     */
    private final Activity mContext;
    private final ImageDownloader imageDownloader = ImageDownloader.getInstance();

    public interface Query {
        String[] PROJECTION = {
                "_id",
                "response_urlkey",
                "response_message",
                "response_time",
                "response_user_urlkey",
                "response_user_name",
                "response_user_picture_url"
        };

        int _ID = 0;
        int RESPONSE_URLKEY = 1;
        int RESPONSE_MESSAGE = 2;
        int RESPONSE_TIME = 3;
        int RESPONSE_USER_URLKEY = 4;
        int RESPONSE_USER_NAME = 5;
        int RESPONSE_USER_PICTURE = 6;
    }

    public  ResponseAdapter (Activity context) {
        super(context, null);
        mContext = context;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = mContext.getLayoutInflater();
        final View view = inflater.inflate(R.layout.list_item_response, parent, false);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final View commentView = view.findViewById(R.id.comment);
        final View likeView = view.findViewById(R.id.like);

        // Only a null message marks a like, so an empty message still shows as a comment. Both
        // sub-views get a visibility on every bind because a recycled row may switch kinds.
        if (cursor.getString(Query.RESPONSE_MESSAGE) == null) {
            likeView.setVisibility(View.VISIBLE);
            commentView.setVisibility(View.GONE);
            bindLike(likeView, context, cursor);
        } else {
            likeView.setVisibility(View.GONE);
            commentView.setVisibility(View.VISIBLE);
            bindComment(commentView, context, cursor);
        }
    }

    private void bindLike(final View view, final Context context, final Cursor cursor) {
        bindCommon(view, context, cursor);

        final TextView contentView = (TextView) view.findViewById(R.id.content);

        final String user_name = cursor.getString(Query.RESPONSE_USER_NAME);
        // The liked wording comes from a string resource, not from the cursor.
        final String message = context.getString(R.string.video_detail_comment_liked_suffix);

        // For user "Ann", the text is "Ann", a space and the suffix, and the bold span covers
        // indexes 0 to 3, which is the name alone.
        final SpannableString content =
                new SpannableString(String.format("%1$s %2$s", user_name, message));

        // bold the username
        content.setSpan(new StyleSpan(Typeface.BOLD), 0, user_name.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        contentView.setText(content);
    }

    private void bindComment(final View view, final Context context, final Cursor cursor) {
        bindCommon(view, context, cursor);

        final TextView contentView = (TextView) view.findViewById(R.id.content);

        final String user_name = cursor.getString(Query.RESPONSE_USER_NAME);
        final String message = cursor.getString(Query.RESPONSE_MESSAGE);

        // For "Ann" and "hi", the text is "Ann: hi". The span ends at length + 1 = 4, so the colon
        // is bold too but the space is not.
        final SpannableString content =
                new SpannableString(String.format("%1$s: %2$s", user_name, message));

        // bold the username
        content.setSpan(new StyleSpan(Typeface.BOLD), 0, user_name.length() + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        contentView.setText(content);

    }

    private void bindCommon(final View view, final Context context, final Cursor cursor) {
        final ImageView pictureView = (ImageView) view.findViewById(R.id.image);
        final TextView timeView = (TextView) view.findViewById(R.id.time);

        // Shared by both kinds, so picture and time are set the same way on either sub-view.
        String user_picture_url = cursor.getString(Query.RESPONSE_USER_PICTURE);
        long time = cursor.getLong(Query.RESPONSE_TIME);
        // Clamping to the current time means a timestamp after now is shown as now, never as a
        // time still to come.
        CharSequence relTime = DateUtils.getRelativeTimeSpanString(
                Math.min(time, System.currentTimeMillis()));

        timeView.setText(relTime);

        imageDownloader.download(user_picture_url, pictureView, 0, R.drawable.img_person_thumb_missing);
    }

}
