/*
 * Maps a list of ChatSettings plus three static string switches to a one-character type code.
 * overrideType "3" is returned at once. With a null list or fewer than two settings, overrideType
 * is returned as is. Otherwise, a setting with level 1, 2 or 3 selects the mixed rules, and the
 * single rules apply when there is none. The switches are public static fields, so their values
 * persist between calls and must be set before resolveType runs.
 */
package com.miraro.chatbot.helper;

import java.util.ArrayList;

import com.miraro.chatbot.model.ChatSettings;

public class MessageTypeResolver {

    /**
     * 默认开关状态
     */
    public static String overrideType = "0";
    /**
     * Only the exact values "7" and "8" have an effect, and "8" is checked before "7" in both rule
     * sets.
     */
    public static String typeSeven = "0";
    public static String typeEight = "0";

    /**
     * 处理开关
     * @param allSettings 默认配置
     * @return new setting
     */
    public static String resolveType(ArrayList<ChatSettings> allSettings) {
        // For example, with overrideType "0" and two settings of levels 0 and 2, hasSpecialKind is
        // true but no level is 3. With both switches at "0", level 2 decides and the result is
        // "1".
        String result = overrideType;
        if (result.equals("3")) {
            return result;
        } else if (allSettings != null && allSettings.size() > 1) {
            if (hasSpecialKind(allSettings)) {
                result = resolveMixedType(allSettings);
            } else {
                result = resolveSingleType(allSettings);
            }
        }
        return result;
    }

    /**
     * 是否存在 level 为 1、2 或 3 的配置
     * @param allSettings 默认配置
     */
    private static boolean hasSpecialKind(ArrayList<ChatSettings> allSettings) {
        int sz = allSettings.size();
        for(int i = 0; i < sz; ++i) {
            ChatSettings cs = allSettings.get(i);
            if (1 == cs.getLevel() || 2 == cs.getLevel() || 3 == cs.getLevel()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A level-3 setting gives "2" even when typeEight is "8", because it is checked first.
     */
    private static String resolveMixedType(ArrayList<ChatSettings> allSettings) {
        String result = null;
        if (hasKindThree(allSettings)) {
            result = "2";
        } else if (typeEight.equals("8")) {
            result = "8";
        } else if (typeSeven.equals("7")) {
            result = "7";
        } else if (hasKindTwo(allSettings)) {
            result = "1";
        } else {
            result = "5";
        }
        return result;
    }

    private static boolean hasKindThree(ArrayList<ChatSettings> allSettings) {
        int sz = allSettings.size();
        for(int i = 0; i < sz; ++i) {
            ChatSettings cs = allSettings.get(i);
            if (3 == cs.getLevel()) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasKindTwo(ArrayList<ChatSettings> allSettings) {
        int sz = allSettings.size();
        for(int i = 0; i < sz; ++i) {
            ChatSettings cs = allSettings.get(i);
            if (2 == cs.getLevel()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reached only when no setting has level 1 to 3. Status 1 is checked before priority 1, so a
     * list holding both gives "4".
     */
    private static String resolveSingleType(ArrayList<ChatSettings> allSettings) {
        String result = null;
        if (typeEight.equals("8")) {
            result = "8";
        } else if (typeSeven.equals("7")) {
            result = "7";
        } else if (hasStatusOne(allSettings)) {
            result = "4";
        } else if (hasPriorityOne(allSettings)) {
            result = "6";
        } else {
            result = "0";
        }
        return result;
    }

    private static boolean hasStatusOne(ArrayList<ChatSettings> allSettings) {
        int sz = allSettings.size();
        for(int i = 0; i < sz; ++i) {
            ChatSettings cs = allSettings.get(i);
            if (1 == cs.getStatus()) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasPriorityOne(ArrayList<ChatSettings> allSettings) {
        int sz = allSettings.size();
        for(int i = 0; i < sz; ++i) {
            ChatSettings cs = allSettings.get(i);
            if (1 == cs.getPriority()) {
                return true;
            }
        }
        return false;
    }

}
