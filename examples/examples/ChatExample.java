/*
 * Robolectric test that opens the chat window, prints the tab labels and the FAQ rows shown for
 * the first tab, then switches to the last tab, types "refund", sends it and polls the message
 * list for the robot's answer before closing the window. The field w is set by chat() and read by
 * view(), so view() only works once ChatWindow.open has returned.
 */
package examples;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import chattest.ChatWindow;

import com.miraro.chatbot.OPActivity;
import com.miraro.chatbot.helper.ResourceUtils;
import com.miraro.chatbot.model.ChatSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The chat library's start: the stand-in chat service runs on localhost, a host activity calls
 * ChatbotSdk.init and sendInitRequest, and the window's tabs, one FAQ list and a robot answer are
 * printed. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExample {
    private OPActivity w;

    /**
     * Resolves a view id by its name through ResourceUtils and casts the view to whatever type the
     * caller assigns, so a wrong type fails at the assignment with ClassCastException.
     */
    private <T> T view(String id) {
        return (T) w.findViewById(ResourceUtils.getResourceId(w, "id", id));
    }

    @Test
    public void chat() throws Exception {
        w = ChatWindow.open(null); // ChatbotSdk.init(host, {appId: chatdemo}) + sendInitRequest
        ViewGroup tabs = view("mRadioGroup_content_IntegralShop");
        // Each tab child is cast to TextView, so a tab of any other view type would throw here.
        for (int i = 0; i < tabs.getChildCount(); i++) System.out.println("tab " + i + ": " + ((TextView) tabs.getChildAt(i)).getText());
        ListView faqs = view("lv_op_list_faq");
        // ListView children are only the rows laid out at that moment, so this prints the visible
        // FAQ rows rather than everything in the adapter.
        for (int i = 0; i < faqs.getChildCount(); i++)
            System.out.println("  FAQ of tab 0: " + ((TextView) faqs.getChildAt(i).findViewById(ResourceUtils.getResourceId(w, "id", "tv_op_item_text"))).getText());

        // The last child of the tab group is taken to be the chat tab.
        tabs.getChildAt(tabs.getChildCount() - 1).performClick(); // the chat tab: the robot window
        // Runs the queued main-thread work so the chat page's input views exist before they are
        // looked up.
        ShadowLooper.idleMainLooper();
        ((EditText) view("ab__input_edit")).setText("refund");
        System.out.println("player: refund");
        ((android.view.View) view("ab__input_send_btn")).performClick();
        ListView messages = view("ab__msg_list");
        // Polls for up to 10 seconds with a 50 ms sleep per round, and each round drains the main
        // looper so posted replies reach the adapter; if no answer arrives in time the loop just
        // ends and nothing is printed.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            int n = messages.getAdapter() == null ? 0 : messages.getAdapter().getCount();
            ChatSettings last = n == 0 ? null : (ChatSettings) messages.getAdapter().getItem(n - 1);
            // Only the newest item is checked, and talk type 1 counts as the robot's line; the
            // loop stops the first time it finds one.
            if (last != null && last.getTalkType() == 1) {
                System.out.println(last.getSenderName() + ": " + last.getMessage());
                break;
            }
        }
        ChatWindow.close();
    }
}
