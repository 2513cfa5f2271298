/*
 * List adapter for FAQ suggestions. setData swaps in a list of Answer and refreshes the list, and
 * getView renders each question with the first case-insensitive match of searchText coloured blue.
 * searchText is static, so every instance highlights the same text, and it has to be set before
 * the list redraws.
 */
package com.miraro.chatbot.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miraro.chatbot.db.model.Answer;
import com.miraro.chatbot.helper.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * FAQ questions suggested under the input box; the typed text is highlighted in each.
 */
public class FaqAdapter extends BaseAdapter {
    /**
     * Shared by all adapters; a null or empty value turns highlighting off.
     */
    public static String searchText = "";

    private Context context;
    private List<Answer> items = new ArrayList<Answer>();

    public FaqAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<Answer> items) {
        // A null list becomes an empty one so getCount never fails; the list passed in is kept as
        // it is, not copied.
        this.items = items != null ? items : new ArrayList<Answer>();
        notifyDataSetChanged();
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * convertView rows are reused, so every call builds a new SpannableString, and a reused row
     * keeps no old highlight.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(ResourceUtils.getResourceId(context, "layout", "ab_op_item_text"), parent, false);
        }
        TextView text = (TextView) convertView.findViewById(ResourceUtils.getResourceId(context, "id", "tv_op_item_text"));
        String question = items.get(position).getText();
        SpannableString span = new SpannableString(question);
        // The index is found in the lowercased question, and the span length comes from
        // searchText: for "How to refund" and "REF", start is 7 and characters 7 to 10 are
        // coloured.
        int start = searchText == null || searchText.isEmpty() ? -1 : question.toLowerCase().indexOf(searchText.toLowerCase());
        if (start >= 0) {
            span.setSpan(new ForegroundColorSpan(Color.rgb(0x1E, 0x88, 0xE5)), start, start + searchText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        text.setText(span);
        return convertView;
    }
}
