/*
 * Robolectric tests of the chat window's tab strip and its FAQ list, each driven through
 * ChatWindow, which starts the shared HTTP and MQTT test servers, initialises the SDK from a host
 * activity and builds the OPActivity that the host starts. Every helper finds views by resource
 * name in the window held in w, so a test must assign w before calling view(), tabs() or
 * indicatorMargin(). After each test, closeChat resets the HTTP delay and lets ChatWindow drop the
 * chat connection.
 */
package chattest;

import static org.junit.Assert.*;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.miraro.chatbot.OPActivity;
import com.miraro.chatbot.core.ChatbotSdk;
import com.miraro.chatbot.faq2.ChatState;
import com.miraro.chatbot.faq.ClassifyFragment;
import com.miraro.chatbot.helper.ResourceUtils;
import com.miraro.chatbot.mqtt.MqttManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Issue 5 jobs 3 and 4: the window's tabs and the FAQ lists. */
@RunWith(RobolectricTestRunner.class)
public class ChatWindowTest {
    private OPActivity w;

    @After
    public void closeChat() throws Exception {
        // The delay is a field of the shared server, so a test that slowed it would otherwise slow
        // every later test in the same JVM.
        ChatWindow.http.delayMillis = 0;
        ChatWindow.close();
    }

    /**
     * Looks the id up by name through ResourceUtils; the result is cast to whatever view type the
     * caller assigns, so a mismatch fails with ClassCastException at the call site.
     */
    private <T extends View> T view(String id) {
        return w.findViewById(ResourceUtils.getResourceId(w, "id", id));
    }

    /**
     * Reads the label of each child of the tab strip, in order; every child must be a TextView.
     */
    private List<String> tabs() {
        ViewGroup strip = view("mRadioGroup_content_IntegralShop");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) names.add(((TextView) strip.getChildAt(i)).getText().toString());
        return names;
    }

    /**
     * The tests expect this margin to equal the tab width times the pager's position, fractional
     * positions included.
     */
    private int indicatorMargin() {
        return ((LinearLayout.LayoutParams) view("indicateId").getLayoutParams()).leftMargin;
    }

    @Test
    public void firstStartOverASlowNetworkOpensTabsThatClickSwipeAndClamp() throws Exception {
        ChatWindow.init(); // a fresh install: no FAQ data stored
        // Each HTTP answer now waits 200 ms; started() allows up to 15 s for the window to appear,
        // so a slow first download must still finish in that time.
        ChatWindow.http.delayMillis = 200;
        ChatbotSdk.getInstance().sendInitRequest();
        w = ChatWindow.started(null);
        assertEquals(List.of("Account", "Payments", "Help"), tabs());
        String region = ChatbotSdk.getInstance().getSettings().getRegion();
        // The region is the SDK's download directory for the app id, and both AIML files must
        // already be stored there when the window opens.
        assertTrue(region, region.endsWith("/SupportSDK/DownloadFiles/chatdemo/"));
        assertTrue(new File(region, "faq/faq_en.aiml").exists() && new File(region, "story/story_en.aiml").exists());
        assertEquals("chatdemo", ChatState.appId);
        ViewPager pager = view("mViewPager_IntegralShop");
        ViewGroup strip = view("mRadioGroup_content_IntegralShop");
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());

        // A tab click starts a smooth scroll; idling a second lets its animation run, and
        // computeScroll delivers the frame that settles the pager.
        strip.getChildAt(1).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        pager.computeScroll(); // the frame that ends the smooth scroll
        ShadowLooper.idleMainLooper();
        assertEquals(1, pager.getCurrentItem());
        // The selected tab turns black and the others gray.
        assertEquals(Color.BLACK, ((TextView) strip.getChildAt(1)).getCurrentTextColor());
        assertEquals(Color.GRAY, ((TextView) strip.getChildAt(0)).getCurrentTextColor());
        int tab = strip.getChildAt(0).getLayoutParams().width;
        // With equal tab widths, page 1 puts the indicator exactly one tab width from the left.
        assertEquals(tab, indicatorMargin());

        pager.beginFakeDrag(); // a swipe half way to the chat page
        // Half the pager's width to the left is half a page toward page 2, so from page 1 the
        // margin is 1.5 tab widths: with 100 px tabs, 150.
        pager.fakeDragBy(-pager.getWidth() / 2f);
        ShadowLooper.idleMainLooper();
        assertEquals(tab * 3 / 2, indicatorMargin()); // the indicator follows the finger
        pager.endFakeDrag();
        // Released past the halfway point, the pager settles on page 2.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        pager.computeScroll();
        ShadowLooper.idleMainLooper();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(2 * tab, indicatorMargin());
        // Page 2 is the last of the three pages.
        assertTrue(ClassifyFragment.isLastTab);

        Bundle extras = new Bundle();
        // Tab index 9 is beyond the three pages; the new window clamps it to the last page, index
        // 2, and marks that tab black.
        extras.putInt("defaultTabIndex", 9);
        w = ChatWindow.open(extras);
        assertEquals(2, ((ViewPager) view("mViewPager_IntegralShop")).getCurrentItem());
        assertEquals(Color.BLACK, ((TextView) ((ViewGroup) view("mRadioGroup_content_IntegralShop")).getChildAt(2)).getCurrentTextColor());
    }

    @Test
    public void sectionTabListsFaqsThatOpenTheirPages() throws Exception {
        // With no extras the window starts on its first page, which lists the section's FAQs.
        w = ChatWindow.open(null);
        ListView list = view("lv_op_list_faq");
        List<String> rows = new ArrayList<>();
        // Reads only the rows the ListView has laid out, so both FAQs must fit on screen.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(((TextView) list.getChildAt(i).findViewById(ResourceUtils.getResourceId(w, "id", "tv_op_item_text"))).getText().toString());
        assertEquals(List.of("How do I reset my password?", "How do I link my Facebook account?"), rows);

        // Clicking the second FAQ starts an ACTION_VIEW intent whose data is the page URL
        // MqttManager builds for id f2.
        list.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        Intent page = shadowOf(ChatWindow.host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(MqttManager.getFaqUrl("f2"), page.getDataString());

        // The list button opens the help URL, found among the activities started from the window
        // itself.
        view("ib_op_faqlist").performClick();
        assertEquals(MqttManager.getHelpUrl(), shadowOf(w).getNextStartedActivity().getDataString());
    }
}
