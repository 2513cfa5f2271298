/*
 * Lists the FAQ titles of one section in a ListView. The items are loaded once, in the
 * constructor, from the FAQ store, and a tap on a row calls the fragment's openFaq with that row's
 * FAQ id. The list is not reloaded later, so changed data needs a new adapter.
 */
package com.miraro.chatbot.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miraro.chatbot.data.FaqRepository;
import com.miraro.chatbot.db.model.FaqItem;
import com.miraro.chatbot.faq.FaqListFragment;
import com.miraro.chatbot.helper.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The FAQs of one section; a tap hands the FAQ's id to the fragment, which opens its page.
 */
public class FaqListAdapter extends BaseAdapter {
    private Context context;
    private List<FaqItem> items;
    private FaqListFragment fragment;

    public FaqListAdapter(Context context, String sectionId, FaqListFragment fragment) {
        this.context = context;
        this.fragment = fragment;
        items = new FaqRepository().getItems(sectionId);
        // A null result becomes an empty list, so getCount gives 0 and no row is drawn instead of
        // failing.
        if (items == null) {
            items = new ArrayList<FaqItem>();
        }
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

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(ResourceUtils.getResourceId(context, "layout", "ab_op_item_text"), parent, false);
        }
        final FaqItem item = items.get(position);
        ((TextView) convertView.findViewById(ResourceUtils.getResourceId(context, "id", "tv_op_item_text"))).setText(item.getTitle());
        // Set on every call, not only at inflation, because a recycled row must open the FAQ it
        // now shows, not the one it held before.
        convertView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                fragment.openFaq(item.getId());
            }
        });
        return convertView;
    }
}
