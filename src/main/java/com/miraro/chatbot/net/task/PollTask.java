package com.miraro.chatbot.net.task;

import com.miraro.chatbot.data.FaqRepository;
import com.miraro.chatbot.db.model.Answer;
import com.miraro.chatbot.faq.ChatFragment;
import com.miraro.chatbot.faq2.ChatState;
import com.miraro.chatbot.helper.StringUtils;
import com.miraro.chatbot.model.ChatSettings;
import com.miraro.chatbot.mqtt.MqttManager;
import com.miraro.chatbot.view.ActivityHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The chat window's worker: resumes the agent chat of the conversation (show type 3), connects the
 * chat, and for the robot window (show type 0) answers each text the window leaves in ChatState
 * from the FAQ store, while that window is open.
 */
public class PollTask implements Runnable {
    private final int showType;

    public PollTask(int showType) {
        this.showType = showType;
    }

    @Override
    public void run() {
        if (showType == 3 && ActivityHolder.getChatFragment() != null) {
            ActivityHolder.getChatFragment().onResumeChat();
        }
        MqttManager.getInstance().connectWhenActive(true);
        if (showType != 0) {
            return;
        }
        ChatState.active = true;
        ChatFragment fragment = ActivityHolder.getChatFragment();
        FaqRepository faqs = new FaqRepository();
        while (fragment != null && fragment == ActivityHolder.getChatFragment() && ChatState.active) {
            String text = ChatState.takeLastText();
            if (text == null) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }
            Answer answer = findAnswer(faqs, text.trim());
            if (answer != null) {
                Map<String, String> message = new HashMap<String, String>();
                message.put("msg", answer.getAnswer());
                ArrayList<ChatSettings> items = new ArrayList<ChatSettings>();
                items.add(StringUtils.buildMessage("Bot", "", message, 1));
                fragment.onBotReply(message, items);
            }
        }
    }

    /** The FAQ asked exactly, else the first whose question contains the text. */
    private Answer findAnswer(FaqRepository faqs, String text) {
        if (StringUtils.isEmpty(text)) {
            return null;
        }
        Answer answer = faqs.getAnswerByQuestion(text);
        if (answer == null) {
            List<Answer> matches = faqs.getCategoryItems(text);
            if (matches != null && matches.size() > 0) {
                answer = matches.get(0);
            }
        }
        return answer;
    }
}
