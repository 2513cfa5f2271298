/*
 * Static helpers used across the chat: null-tolerant text checks, clean-up of FAQ answer lists,
 * and conversion between message maps and ChatSettings rows in both directions. It also has a
 * connectivity check that depends on the activity held by ActivityHolder.
 */
package com.miraro.chatbot.helper;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.miraro.chatbot.db.model.Answer;
import com.miraro.chatbot.model.ChatSettings;
import com.miraro.chatbot.view.ActivityHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Text checks, FAQ suggestion clean-up and chat message rows.
 */
public class StringUtils {

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /** Null and "" count as the same text. */
    public static boolean isSameText(String a, String b) {
        // For example, null and "" compare equal, but " " and "" do not.
        return (a == null ? "" : a).equals(b == null ? "" : b);
    }

    /** Drops null answers and those without question text. */
    public static List<Answer> removeEmpty(List<Answer> items) {
        List<Answer> result = new ArrayList<Answer>();
        for (Answer a : items) {
            // Trimming also drops whitespace-only text such as "  ".
            if (a != null && !isEmpty(a.getText()) && a.getText().trim().length() > 0) result.add(a);
        }
        return result;
    }

    /** Keeps the first answer of each question text, in order. */
    public static List<Answer> removeDuplicates(List<Answer> items) {
        // Items must be non-null, so run removeEmpty first. Matching is exact and case-sensitive,
        // and a later duplicate is dropped even when its other fields differ.
        List<Answer> result = new ArrayList<Answer>();
        Set<String> seen = new HashSet<String>();
        for (Answer a : items) {
            if (seen.add(a.getText())) result.add(a);
        }
        return result;
    }

    /**
     * A row from a message map ("msg", "imgFlag" "1" for an image, optional "msgId", "timeStamp");
     * the player's own rows (talk type 0) start pending (state 1), others are shown as sent.
     */
    public static ChatSettings buildMessage(String nickname, String url, Map<String, String> message, int talkType) {
        ChatSettings row = new ChatSettings();
        row.setSenderName(nickname);
        row.setAvatarUrl(url);
        row.setTalkType(talkType);
        row.setMessage(message.get("msg"));
        // Only the exact string "1" marks an image; an absent or any other value means text.
        row.setImage("1".equals(message.get("imgFlag")));
        String id = message.get("msgId");
        // A missing id gets a random UUID and a missing timestamp gets the current time in
        // milliseconds, so every row has both.
        row.setMessageId(isEmpty(id) ? UUID.randomUUID().toString() : id);
        String time = message.get("timeStamp");
        row.setTimeStamp(isEmpty(time) ? String.valueOf(System.currentTimeMillis()) : time);
        row.setState(talkType == 0 ? 1 : 2);
        return row;
    }

    public static ChatSettings buildAgentMessage(String nickname, String url, Map<String, String> message, int talkType) {
        // Produces the same row as buildMessage; no agent-specific fields are set.
        return buildMessage(nickname, url, message, talkType);
    }

    public static boolean isNetworkAvailable() {
        Activity activity = ActivityHolder.getActivity();
        // Having no held activity counts as offline, which NetworkReceiver then treats as a lost
        // network.
        if (activity == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void hideView(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /** The text rows (no empty or agent-joined rows) as maps. */
    public static ArrayList<HashMap<String, Object>> filterValid(ArrayList<ChatSettings> rows) {
        ArrayList<ChatSettings> valid = new ArrayList<ChatSettings>();
        for (ChatSettings row : rows) {
            // Null rows are skipped here before getMessageType is called on them.
            if (row != null && row.getMessageType() != 10 && !isEmpty(row.getMessage())) valid.add(row);
        }
        return toSerializable(valid);
    }

    /** Each row as a map, ready for a callback's params. */
    public static ArrayList<HashMap<String, Object>> toSerializable(ArrayList<ChatSettings> rows) {
        ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
        for (ChatSettings row : rows) {
            if (row == null) continue;
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("msg", row.getMessage());
            // imgFlag is written back as "1" or "0", the form buildMessage reads.
            map.put("imgFlag", row.isImage() ? "1" : "0");
            map.put("nickname", row.getSenderName());
            // talkType, level, status and priority go in as Integer values, the rest as strings.
            map.put("talkType", row.getTalkType());
            map.put("msgId", row.getMessageId());
            map.put("timeStamp", row.getTimeStamp());
            map.put("level", row.getLevel());
            map.put("status", row.getStatus());
            map.put("priority", row.getPriority());
            result.add(map);
        }
        return result;
    }
}
