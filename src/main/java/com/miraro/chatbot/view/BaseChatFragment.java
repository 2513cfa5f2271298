package com.miraro.chatbot.view;

import androidx.fragment.app.Fragment;

/**
 * A chat page that handles the Back key itself.
 */
public abstract class BaseChatFragment extends Fragment {

    /** @return true when Back was handled */
    public abstract boolean onBackPressed();
}
