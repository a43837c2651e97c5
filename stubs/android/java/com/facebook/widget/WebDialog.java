/*
 * Stand-in for Facebook Android SDK 3's com.facebook.widget.WebDialog and its FeedDialogBuilder,
 * which no registry serves. The real dialog shows Facebook's feed page, where the user posts a
 * story to their timeline. Facebook is a sign-in service here, so this is a plain stand-in: a
 * dialog that shows the story (name, caption, description, link) with Share and Cancel. Share
 * completes with a "post_id" made from the session's token and a count of the posts; Cancel or
 * Back completes with FacebookOperationCanceledException.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog extends Dialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private static int posts;

    private final Session session;
    private final Bundle params;
    private final OnCompleteListener listener;
    private boolean completed;

    WebDialog(Context context, Session session, Bundle params, OnCompleteListener listener) {
        super(context);
        this.session = session;
        this.params = params;
        this.listener = listener;
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                complete(null, new FacebookOperationCanceledException());
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Facebook");
        final LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(16, 16, 16, 16);
        final StringBuilder story = new StringBuilder();
        for (String key : new String[] { "name", "caption", "description", "link" }) {
            if (params.getString(key) != null) {
                story.append(story.length() > 0 ? "\n" : "").append(params.getString(key));
            }
        }
        final TextView text = new TextView(getContext());
        text.setId(android.R.id.message);
        text.setText(story);
        layout.addView(text);
        final Button share = new Button(getContext());
        share.setId(android.R.id.button1);
        share.setText("Share");
        share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Bundle values = new Bundle();
                values.putString("post_id", Integer.toHexString(session.getAccessToken().hashCode()) + "_" + (++posts));
                dismiss();
                complete(values, null);
            }
        });
        layout.addView(share);
        final Button cancel = new Button(getContext());
        cancel.setId(android.R.id.button2);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancel();
            }
        });
        layout.addView(cancel);
        setContentView(layout);
    }

    private void complete(Bundle values, FacebookException error) {
        if (!completed) {
            completed = true;
            if (listener != null) {
                listener.onComplete(values, error);
            }
        }
    }

    public static class FeedDialogBuilder {
        private final Context context;
        private final Session session;
        private final Bundle params;
        private OnCompleteListener listener;

        /**
         * Posting needs an open session.
         */
        public FeedDialogBuilder(Context context, Session session, Bundle params) {
            if (session == null || !session.isOpened()) {
                throw new FacebookException("Attempted to use a Session that was not open.");
            }
            this.context = context;
            this.session = session;
            this.params = params;
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, session, params, listener);
        }
    }
}
