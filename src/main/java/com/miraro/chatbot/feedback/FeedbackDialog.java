package com.miraro.chatbot.feedback;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;
import android.widget.Toast;

import com.miraro.chatbot.helper.ResourceUtils;

/**
 * The progress dialog: a spinner with the content text under the given title; it cannot be
 * cancelled until the result arrives.
 */
public class FeedbackDialog extends Dialog {
    private String content;

    public FeedbackDialog(Activity activity, String title, String content) {
        super(activity);
        this.content = content;
        setTitle(title);
        setContentView(ResourceUtils.getResourceId(activity, "layout", "ab_op_dialog"));
        ((TextView) findViewById(ResourceUtils.getResourceId(activity, "id", "tv_op_dialog"))).setText(content);
        // Not cancelable until showResultToast(true).
        setCancelable(false);
    }

    public void showDialog() {
        show();
    }

    /** The result is in: the dialog may be cancelled now, and the content is shown as a toast. */
    public void showResultToast(boolean cancelable) {
        setCancelable(cancelable);
        // The toast appears only when the dialog becomes cancelable. false keeps it locked and
        // shows nothing.
        if (cancelable) {
            Toast.makeText(getContext(), content, Toast.LENGTH_SHORT).show();
        }
    }
}
