package com.miraro.chatbot.net.task;

import android.util.Xml;

import com.miraro.chatbot.core.ChatbotSdk;
import com.miraro.chatbot.data.FaqRepository;
import com.miraro.chatbot.db.model.Answer;
import com.miraro.chatbot.faq.ChatFragment;
import com.miraro.chatbot.faq2.ChatState;
import com.miraro.chatbot.helper.StringUtils;
import com.miraro.chatbot.model.ChatSettings;
import com.miraro.chatbot.mqtt.MqttManager;
import com.miraro.chatbot.view.ActivityHolder;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * The chat window's worker: resumes the agent chat of the conversation (show type 3), connects the
 * chat, and for the robot window (show type 0) answers each text the window leaves in ChatState
 * from the FAQ store, else from the language's story and FAQ AIML files, while that window is open.
 */
public class PollTask implements Runnable {
    private final int showType;

    public PollTask(int showType) {
        this.showType = showType;
    }

    @Override
    public void run() {
        // Show type 3 resumes the agent chat only when a chat page is open; otherwise this step is
        // skipped.
        if (showType == 3 && ActivityHolder.getChatFragment() != null) {
            ActivityHolder.getChatFragment().onResumeChat();
        }
        // Every show type connects; only show type 0 goes on to the answer loop below.
        MqttManager.getInstance().connectWhenActive(true);
        if (showType != 0) {
            return;
        }
        ChatState.active = true;
        // Captured once: the loop ends as soon as ActivityHolder holds a different page or none.
        ChatFragment fragment = ActivityHolder.getChatFragment();
        FaqRepository faqs = new FaqRepository();
        while (fragment != null && fragment == ActivityHolder.getChatFragment() && ChatState.active) {
            String text = ChatState.takeLastText();
            if (text == null) {
                try {
                    // Waits 100 ms when no text is pending; an interrupt ends the task.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }
            Answer answer = findAnswer(faqs, text.trim());
            // Order: FAQ store, then story AIML, then faq AIML; with no reply nothing is shown.
            String reply = answer != null ? answer.getAnswer() : findAimlAnswer("story", text);
            if (reply == null) {
                reply = findAimlAnswer("faq", text);
            }
            if (reply != null) {
                Map<String, String> message = new HashMap<String, String>();
                message.put("msg", reply);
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

    /** The template of the first category, in the region's AIML folder, whose pattern matches text. */
    private String findAimlAnswer(String folder, String text) {
        String region = ChatbotSdk.getInstance().getSettings().getRegion();
        // No region or no such folder leaves files null, so nothing is read and null is returned.
        File[] files = StringUtils.isEmpty(region) ? null : new File(region, folder).listFiles();
        String[] words = words(text, "[^\\p{L}\\p{N}]+");
        for (int i = 0; files != null && i < files.length; i++) {
            try {
                FileInputStream in = new FileInputStream(files[i]);
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(in, "UTF-8");
                    // Kept across templates: a template before any pattern tests the empty
                    // pattern, which matches only text with no words.
                    String pattern = "";
                    for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                        if (event != XmlPullParser.START_TAG) {
                            continue;
                        }
                        if ("pattern".equals(parser.getName())) {
                            // nextText throws on nested tags, which abandons the rest of this file
                            // through the catch below.
                            pattern = parser.nextText();
                        } else if ("template".equals(parser.getName())) {
                            String template = parser.nextText().trim();
                            // Example: pattern "hello *" matches "Hello, there bot!" as HELLO
                            // THERE BOT.
                            if (matches(words(pattern, "[^\\p{L}\\p{N}*_]+"), 0, words, 0)) {
                                return template;
                            }
                        }
                    }
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /** Upper-case words of text, split at the separators (case and punctuation ignored). */
    private static String[] words(String text, String separators) {
        // Locale.ROOT keeps the case mapping independent of the device locale.
        String s = text.toUpperCase(Locale.ROOT).replaceAll(separators, " ").trim();
        // Empty or separator-only input gives no words, not one empty word.
        return s.isEmpty() ? new String[0] : s.split(" ");
    }

    /** Pattern words from p match the text's words from w; "*" or "_" stands for one or more words. */
    private static boolean matches(String[] pattern, int p, String[] words, int w) {
        if (p == pattern.length) {
            return w == words.length;
        }
        if ("*".equals(pattern[p]) || "_".equals(pattern[p])) {
            // A wildcard takes at least one word; shorter spans are tried first.
            for (int end = w + 1; end <= words.length; end++) {
                if (matches(pattern, p + 1, words, end)) {
                    return true;
                }
            }
            return false;
        }
        return w < words.length && pattern[p].equals(words[w]) && matches(pattern, p + 1, words, w + 1);
    }
}
