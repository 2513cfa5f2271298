/*
 * Shows the FAQ entries of one section in a list and opens a chosen FAQ through the chat launcher.
 * The section id comes from the "sectionID" argument set by ClassifyFragment. The first inflated
 * view is kept and returned again whenever the view is requested later, and the list adapter
 * receives this fragment together with the section id.
 */
package com.miraro.chatbot.faq;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.miraro.chatbot.helper.ResourceUtils;
import com.miraro.chatbot.launcher.ChatLauncher;
import com.miraro.chatbot.mqtt.MqttManager;
import com.miraro.chatbot.view.FaqListAdapter;

public class FaqListFragment extends Fragment {

    /**
     * Null when the argument is missing; passed as-is to the adapter.
     */
    private String sectionId;
    private ListView listView;
    /**
     * First view created for this fragment, reused on later onCreateView calls.
     */
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("sectionID")) {
            this.sectionId = bundle.getString("sectionID");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ResourceUtils.refreshResources();
        // Inflates a layout only the first time; afterwards the kept view is returned.
        if (rootView == null) {
            return inflater.inflate(ResourceUtils.getResourceId(getContext(), "layout", "ab_op_list_fragment"), container, false);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A reused view is already recorded, so only the first view is stored.
        if (rootView != null) {
            return;
        }
        rootView = view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Looked up from rootView, which onViewCreated has set by the time this runs.
        listView = rootView.findViewById(ResourceUtils.getResourceId(getActivity(),"id","lv_op_list_faq"));
        FaqListAdapter adapter = new FaqListAdapter(getActivity(), sectionId,this);
        listView.setAdapter(adapter);
    }

    public void openFaq(String faqId) {
        if (getActivity() != null) {
            // Opens the FAQ page on the UI thread; this does nothing if the fragment is no longer
            // attached.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {

                    // The FAQ address comes from MqttManager and is passed to ChatLauncher along
                    // with the id and fixed remaining arguments.
                    String url = MqttManager.getFaqUrl(faqId);
                    ChatLauncher.open(url,null,faqId,"FromOP",0,3);
                }
            });
        }
    }

}
