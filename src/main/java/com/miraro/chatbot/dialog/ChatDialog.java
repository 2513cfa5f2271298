/*
 * Dialog with a spinner and a text view. showDialog clears the text, shows the spinner and opens
 * the dialog; updateWithData hides the spinner and shows the answer's msg, or the full JSON text
 * when msg is missing. showWithData does the same and also makes the dialog cancelable.
 */
package com.miraro.chatbot.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.miraro.chatbot.helper.ResourceUtils;
import com.miraro.chatbot.mqtt.JsonParams;

/**
 * The reward dialog: waits with a spinner until the server's answer ("msg") is shown in it.
 */
public class ChatDialog extends Dialog {
    private View progress;
    private TextView content;

    public ChatDialog(Activity activity) {
        super(activity);
        setContentView(ResourceUtils.getResourceId(activity, "layout", "ab_op_dialog"));
        progress = findViewById(ResourceUtils.getResourceId(activity, "id", "pb_op_dialog"));
        content = (TextView) findViewById(ResourceUtils.getResourceId(activity, "id", "tv_op_dialog"));
    }

    public void showDialog() {
        progress.setVisibility(View.VISIBLE);
        content.setText("");
        show();
    }

    public void showWithData(JsonParams data) {
        updateWithData(data);
        setCancelable(true);
    }

    public void updateWithData(JsonParams data) {
        if (data == null) {
            // A null answer leaves the spinner running and the text unchanged.
            return;
        }
        progress.setVisibility(View.GONE);
        String msg = data.getString("msg");
        // Falls back to the raw JSON text so an answer without msg still shows something.
        content.setText(msg != null ? msg : data.getJsonText());
    }
}
