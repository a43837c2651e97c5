/*
 * Feeds an in-memory list of recommended actors to list_item_recommended_actor rows, each with a
 * picture, a name, a tag or untag button and a progress spinner. getView reuses a recycled row
 * when the list view offers one and otherwise inflates a new row; bindView then fills it from the
 * actor at that position. The list and both sets belong to the caller and are read on every bind.
 * After changing them, the caller must have the list redraw before rows show the change. The click
 * listener gets the clicked actor from the button's tag.
 */
package com.cytetia.android.ui.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytetia.android.R;
import com.cytetia.android.api.response.object.RecommendedActor;
import com.cytetia.android.util.ImageDownloader;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RecommendedActorArrayAdapter extends BaseAdapter {

    private final Activity mContext;
    private final View.OnClickListener mListener;
    private final List<RecommendedActor.Description> mActors;
    /**
     * Actors already tagged. Membership decides whether a row shows Untag or Tag, so Description's
     * equality decides which entries match.
     */
    private final Set<RecommendedActor.Description> mTaggedActors;
    private final Set<RecommendedActor.Description> mProgressActors;
    private final Resources mRes;
    private final ImageDownloader imageDownloader = ImageDownloader.getInstance();

    public RecommendedActorArrayAdapter(Activity context,
                                        View.OnClickListener listener,
                                        List<RecommendedActor.Description> actors,
                                        Set<RecommendedActor.Description> taggedActors,
                                        Set<RecommendedActor.Description> progressActors) {

        mContext = context;
        mListener = listener;
        mActors = actors;
        // Stored as given with no null fallback, unlike the progress set, and bindView calls
        // contains on it for every row, so callers must pass a set.
        mTaggedActors = taggedActors;
        mRes = context.getResources();
        // A null progress set becomes an empty one, so no spinner ever shows.
        mProgressActors = progressActors != null ? progressActors : new HashSet<RecommendedActor.Description>();
    }

    public int getCount() {
        return mActors.size();
    }

    public Object getItem(int position) {
        return mActors.get(position);
    }

    /**
     * The position doubles as the id, so ids follow list order rather than the actor.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        // A recycled row keeps its old contents, which is why bindView resets every view it
        // touches.
        if (convertView == null) {
            view = newView(parent);
        } else {
            view = convertView;
        }

        bindView(view, mActors.get(position));

        return view;
    }

    private View newView(ViewGroup parent) {
        final LayoutInflater inflater = mContext.getLayoutInflater();
        final View view = inflater.inflate(
                R.layout.list_item_recommended_actor, parent, false);
        return view;
    }

    private void bindView(View view, RecommendedActor.Description actor) {
        ImageView pictureView = (ImageView) view.findViewById(R.id.image);
        TextView nameView = (TextView) view.findViewById(R.id.name);
        Button tagButton = (Button) view.findViewById(R.id.tag);
        View progressSpinner = view.findViewById(R.id.progress);

        nameView.setText(actor.name);
        imageDownloader.download(
                actor.picture, pictureView, 0, R.drawable.img_person_thumb_missing);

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
        // The actor object goes on the button so the shared listener can read which actor the
        // clicked row shows.
        tagButton.setTag(R.id.viewtag_actor_description, actor);

        // The spinner is visible only for actors in the progress set, again matched by Description
        // equality.
        progressSpinner.setVisibility(
                mProgressActors.contains(actor) ? View.VISIBLE : View.GONE);
    }

}
