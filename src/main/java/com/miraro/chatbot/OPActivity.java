/*
 * Activity for the chat window. onCreate inflates the layout, puts a title bar in the action bar
 * or, when there is none, at the top of the content's parent, wires two buttons, and adds a
 * ClassifyFragment that carries the launch extras. The current ChatFragment is fetched from
 * ActivityHolder on every use, so the button, back and activity-result handling reach whichever
 * chat page is live and do nothing when none is. Every touch event goes to the optional
 * TouchListener first.
 */
package com.miraro.chatbot;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.miraro.chatbot.faq.ChatFragment;
import com.miraro.chatbot.faq.ClassifyFragment;
import com.miraro.chatbot.helper.ResourceUtils;
import com.miraro.chatbot.helper.SoftKeyboardResizer;
import com.miraro.chatbot.launcher.ChatLauncher;
import com.miraro.chatbot.mqtt.MqttManager;
import com.miraro.chatbot.view.ActivityHolder;

/**
 * The chat window: a title bar (in the action bar) over ClassifyFragment's FAQ tabs and chat page.
 * The launch extras become ClassifyFragment's arguments.
 */
public class OPActivity extends FragmentActivity {

    /**
     * Sees each touch event before the views do; it returns nothing, so it cannot consume the
     * event.
     */
    public interface TouchListener {
        void onTouch(MotionEvent event);
    }

    private TouchListener touchListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getResourceId(this, "layout", "ab_op_activity"));
        // Inflated with no parent so it can be handed to the action bar as a custom view.
        View titleBar = getLayoutInflater().inflate(ResourceUtils.getResourceId(this, "layout", "ab_op_title_bar"), null);
        ActionBar actionBar = getActionBar();
        // Without an action bar the title bar is inserted as the first child of fl_op_content's
        // parent, so it sits above the fragment container.
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(titleBar, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            ((ViewGroup) findViewById(ResourceUtils.getResourceId(this, "id", "fl_op_content")).getParent()).addView(titleBar, 0);
        }
        SoftKeyboardResizer.getInstance().attach(this);

        // Passed to the live chat page, and ignored when there is none.
        findViewById(ResourceUtils.getResourceId(this, "id", "tv_op_conversation")).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ChatFragment chatFragment = ActivityHolder.getChatFragment();
                if (chatFragment != null) {
                    chatFragment.onConversationShowClick(v);
                }
            }
        });
        findViewById(ResourceUtils.getResourceId(this, "id", "ib_op_faqlist")).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens MqttManager's help URL through ChatLauncher, launched from this activity.
                ChatLauncher.open(MqttManager.getHelpUrl(), OPActivity.this, null, "FromOP", 0, 1);
            }
        });

        // On recreation the fragment manager restores the earlier ClassifyFragment, so adding a
        // new one here would stack a second copy.
        if (savedInstanceState == null) {
            Bundle args = getIntent().getExtras();
            ClassifyFragment fragment = new ClassifyFragment();
            // An empty Bundle stands in for missing extras, so the fragment always has arguments.
            fragment.setArguments(args != null ? args : new Bundle());
            getSupportFragmentManager().beginTransaction()
                    .add(ResourceUtils.getResourceId(this, "id", "fl_op_content"), fragment).commit();
        }
    }

    public void setTouchListener(TouchListener listener) {
        this.touchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The listener is called before normal dispatch, so it also sees events that child views
        // go on to consume.
        if (touchListener != null) {
            touchListener.onTouch(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Speech recognition (code 2) is started on the activity; its result belongs to the chat page.
        ChatFragment chatFragment = ActivityHolder.getChatFragment();
        // Results for any other request code go only to super.
        if (requestCode == 2 && chatFragment != null) {
            chatFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        ChatFragment chatFragment = ActivityHolder.getChatFragment();
        // The chat page gets the first chance; super runs only when there is no chat page or it
        // returns false.
        if (chatFragment == null || !chatFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
