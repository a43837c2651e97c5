/*
 * Shows suggested-actor results from a cursor in the same row layout and with the same tag, untag
 * and spinner rules as RecommendedActorArrayAdapter. The adapter starts with no cursor, and the
 * caller supplies one whose columns follow Query.PROJECTION. For each row, bindView rebuilds a
 * RecommendedActor.Description from the columns. That object decides the row's state through
 * membership in the caller's tagged and progress sets, and it is stored on the button for the
 * click listener. Cursor rows and in-memory actors therefore match only through Description's
 * equality.
 */
package com.cytetia.android.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytetia.android.R;
import com.cytetia.android.api.response.object.RecommendedActor;
import com.cytetia.android.provider.ApiContract;
import com.cytetia.android.util.ImageDownloader;

import java.util.HashSet;
import java.util.Set;

public class RecommendedActorSearchAdapter extends CursorAdapter {


    /**
     * Public content URI built once at class load by ApiContract's suggested-actors builder with
     * the flag set to true.
     */
    public static final Uri URI = ApiContract.Actors.buildSuggestedUri(true);

    private final Activity mContext;
    private final View.OnClickListener mListener;
    private final Set<RecommendedActor.Description> mTaggedActors;
    private final Set<RecommendedActor.Description> mProgressActors;
    private final Resources mRes;
    private final ImageDownloader imageDownloader = ImageDownloader.getInstance();

    public RecommendedActorSearchAdapter(Activity context,
                                         View.OnClickListener listener,
                                         Set<RecommendedActor.Description> taggedActors,
                                         Set<RecommendedActor.Description> progressActors) {

        super(context, null);
        mContext = context;
        mListener = listener;
        // Stored with no null fallback, and bindView calls contains on it for every row, so
        // callers must pass a set.
        mTaggedActors = taggedActors;
        // A null progress set becomes an empty one, so no spinner ever shows.
        mProgressActors = progressActors != null ? progressActors : new HashSet<RecommendedActor.Description>();
        mRes = context.getResources();
    }

    /**
     * Indexes match the position of each name in PROJECTION; for example, ACTOR_URLKEY = 3 reads
     * "actor_urlkey".
     */
    public interface Query {
        String[] PROJECTION = {
                "_id",
                "actor_name",
                "actor_picture",
                "actor_urlkey",
                "actor_facebook_id",
                "actor_first_name",
                "actor_last_name",
        };

        int _ID = 0;
        int ACTOR_NAME = 1;
        int ACTOR_PICTURE = 2;
        int ACTOR_URLKEY = 3;
        int ACTOR_FACEBOOK_ID = 4;
        int ACTOR_FIRST_NAME = 5;
        int ACTOR_LAST_NAME = 6;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = mContext.getLayoutInflater();
        final View view = inflater.inflate(
                R.layout.list_item_recommended_actor, parent, false);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ImageView pictureView = (ImageView) view.findViewById(R.id.image);
        TextView nameView = (TextView) view.findViewById(R.id.name);
        Button tagButton = (Button) view.findViewById(R.id.tag);
        View progressSpinner = view.findViewById(R.id.progress);

        // All six columns are read because the Description needs them, not only for display.
        final String urlkey = cursor.getString(Query.ACTOR_URLKEY);
        final String facebook_id = cursor.getString(Query.ACTOR_FACEBOOK_ID);
        final String first_name = cursor.getString(Query.ACTOR_FIRST_NAME);
        final String last_name = cursor.getString(Query.ACTOR_LAST_NAME);
        final String name = cursor.getString(Query.ACTOR_NAME);
        final String picture = cursor.getString(Query.ACTOR_PICTURE);

        // A new Description is built on each bind, so the set lookups below find tagged or
        // in-progress actors only when equals treats it as equal to the stored object.
        RecommendedActor.Description actor = new RecommendedActor.Description(
                urlkey, facebook_id, first_name, last_name, name, picture);

        nameView.setText(name);
        imageDownloader.download(
                picture, pictureView, 0, R.drawable.img_person_thumb_missing);

        // Both branches set text, background and colour, so a recycled row never keeps the other
        // state's style.
        if(mTaggedActors.contains(actor)){
            tagButton.setText(R.string.people_untag);
            tagButton.setBackgroundResource(R.drawable.btn_toggle_dull);
            tagButton.setTextColor(mRes.getColor(R.color.text_btn_toggle_dull));
        } else {
            tagButton.setText(R.string.people_tag);
            tagButton.setBackgroundResource(R.drawable.btn_toggle_bright);
            tagButton.setTextColor(mRes.getColor(R.color.text_btn_toggle_bright));
        }
        tagButton.setOnClickListener(mListener);
        // The freshly built Description goes on the button so the listener receives the actor
        // shown in this row.
        tagButton.setTag(R.id.viewtag_actor_description, actor);

        // The spinner shows only while an equal Description is in the progress set.
        progressSpinner.setVisibility(mProgressActors.contains(actor) ?
                View.VISIBLE : View.GONE);
    }

}
