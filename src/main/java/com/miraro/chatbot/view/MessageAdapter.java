/*
 * Renders the chat page's messages as rows, setting every visibility and the alignment afresh for
 * each row from the message's type and speaker, because rows are recycled. The adapter keeps the
 * caller's list, not a copy, so new messages show once the list redraws. Image rows load their
 * picture by url and open it full size on tap.
 */
package com.miraro.chatbot.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miraro.chatbot.faq.ChatFragment;
import com.miraro.chatbot.helper.ResourceUtils;
import com.miraro.chatbot.model.ChatSettings;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Chat rows: the player's on the right, bot/agent rows on the left, a divider where an agent
 * joined (row type 10); a tap on a picture opens it full size in the chat page.
 */
public class MessageAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<ChatSettings> messages;

    public MessageAdapter(Context context, ArrayList<ChatSettings> messages) {
        this.context = context;
        this.messages = messages;
    }

    public int getCount() {
        return messages.size();
    }

    public Object getItem(int position) {
        return messages.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(ResourceUtils.getResourceId(context, "layout", "ab_op_item_message"), parent, false);
        }
        ChatSettings message = messages.get(position);
        TextView name = (TextView) convertView.findViewById(ResourceUtils.getResourceId(context, "id", "tv_msg_name"));
        TextView text = (TextView) convertView.findViewById(ResourceUtils.getResourceId(context, "id", "tv_msg_text"));
        ImageView image = (ImageView) convertView.findViewById(ResourceUtils.getResourceId(context, "id", "iv_msg_image"));
        View divider = convertView.findViewById(ResourceUtils.getResourceId(context, "id", "v_msg_divider"));
        // Type 10 marks an agent-joined row, where only the divider shows. Otherwise an image
        // message shows name and image with the text hidden, and any other message shows name and
        // text.
        boolean joined = message.getMessageType() == 10;
        divider.setVisibility(joined ? View.VISIBLE : View.GONE);
        name.setVisibility(joined ? View.GONE : View.VISIBLE);
        text.setVisibility(joined || message.isImage() ? View.GONE : View.VISIBLE);
        image.setVisibility(!joined && message.isImage() ? View.VISIBLE : View.GONE);
        ((LinearLayout) convertView).setGravity(message.getTalkType() == 0 ? Gravity.END : Gravity.START);
        name.setText(message.getSenderName());
        text.setText(message.getMessage());
        // Clears a tap handler that a recycled row may keep from an earlier image message, so a
        // text row never opens a picture.
        image.setOnClickListener(null);
        if (!joined && message.isImage()) {
            // For image messages the message text is the picture's url.
            final String url = message.getMessage();
            ImageLoader.getInstance().displayImage(url, image);
            image.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showFullImage(url);
                }
            });
        }
        return convertView;
    }

    /**
     * Does nothing when no chat page is open. Otherwise it swaps the chat list for the image
     * layout and loads the url into the reset full-size view.
     */
    private void showFullImage(String url) {
        ChatFragment fragment = ActivityHolder.getChatFragment();
        if (fragment == null) {
            return;
        }
        fragment.chatLayout.setVisibility(View.GONE);
        fragment.imageLayout.setVisibility(View.VISIBLE);
        fragment.fullImageView.reset();
        fragment.fullImageView.setVisibility(View.VISIBLE);
        ImageLoader.getInstance().displayImage(url, fragment.fullImageView);
    }
}
