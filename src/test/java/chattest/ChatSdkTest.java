/*
 * Robolectric tests that drive the chat SDK against a local HTTP test server reached through
 * ChatWindow. They check init and the device id, the choice of language and the FAQ downloads, the
 * SetVip post, metadata tags, and the progress and reward dialogs. The tests share SDK singletons,
 * so closeChat shuts the window after each one and newProcess clears ChatConfig's instance to act
 * like a restart. Waits on background work go through waitFor, and server traffic is read from the
 * requests the server recorded.
 */
package chattest;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import chatserver.ChatHttpServer;

import com.miraro.chatbot.OPActivity;
import com.miraro.chatbot.core.ChatbotSdk;
import com.miraro.chatbot.core.DialogController;
import com.miraro.chatbot.data.CategoryRepository;
import com.miraro.chatbot.data.ChatConfig;
import com.miraro.chatbot.faq2.ChatState;
import com.miraro.chatbot.faq2.SwitchLanguageTask;
import com.miraro.chatbot.helper.Prefs;
import com.miraro.chatbot.helper.ResourceUtils;
import com.miraro.chatbot.model.ChatSession;
import com.miraro.chatbot.mqtt.JsonParams;
import com.miraro.chatbot.view.ActivityHolder;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Issue 5 jobs 1, 2 and 8: init, language and FAQ data, VIP, metadata and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ChatSdkTest {
    @After
    public void closeChat() throws Exception {
        ChatWindow.close();
    }

    /**
     * Polls the condition every 20 ms and throws an AssertionError once 15 seconds pass without it
     * holding, so a stuck background task fails the test instead of hanging it.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(20))
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
    }

    /**
     * Counts recorded requests whose path contains the given part and whose form field key equals
     * value; value comes first, so a missing field counts as no match.
     */
    private static long requests(String path, String key, String value) {
        return ChatWindow.http.received.stream().filter(r -> r.path().contains(path) && value.equals(r.form().get(key))).count();
    }

    private static void newProcess() throws Exception {
        // Clearing the static instance by reflection makes the next ChatConfig.getInstance build a
        // fresh one, as after a new process start.
        Field config = ChatConfig.class.getDeclaredField("instance");
        config.setAccessible(true);
        config.set(null, null);
    }

    @Test
    public void initStoresSettingsKeepsOneDeviceIdAndGathersDeviceInfo() throws Exception {
        newProcess();
        Activity host = ChatWindow.init("appSecret", "s3cret");
        ChatbotSdk sdk = ChatbotSdk.getInstance();
        assertSame(host, ActivityHolder.getActivity());
        assertEquals("chatdemo", sdk.getSettings().getAppId());
        assertEquals("chatdemo", ChatConfig.getInstance().getAppId());
        String id = sdk.getDeviceInfo().getDeviceId();
        assertTrue(id, id.matches("[0-9a-f]{32}"));
        // Device info is gathered in the background, so it is awaited before being parsed as JSON
        // and checked for the package name.
        waitFor(() -> sdk.getDeviceInfo().getInfoJson() != null);
        assertEquals(host.getPackageName(), new JSONObject(sdk.getDeviceInfo().getInfoJson()).getString("packageName"));

        ChatWindow.init(); // a restart keeps the id: from prefs, and without them from the cache file
        assertEquals(id, sdk.getDeviceInfo().getDeviceId());
        // Blanks the id kept in prefs and resets ChatConfig, so the next init has to recover the
        // id another way.
        Prefs.putString("suuid", "");
        newProcess();
        ChatWindow.init();
        assertEquals(id, sdk.getDeviceInfo().getDeviceId());
    }

    @Test
    public void setLanguageLoadsTheFrenchFaqTabsOnce() throws Exception {
        ChatWindow.open(null);
        ChatHttpServer http = ChatWindow.http;
        // French CDN fetches so far, so that only the ones this setLanguage causes are counted.
        long french = http.count("/cdn/chatdemo/fr/");
        ChatbotSdk.getInstance().setLanguage("fr");
        assertEquals("0", ChatConfig.getInstance().getFaqDbKey());
        waitFor(() -> ChatState.loaded);
        assertTrue(requests("GetFaqFileNames", "lan", "fr") > 0);
        assertEquals(french + 4, http.count("/cdn/chatdemo/fr/")); // FAQ, oper and two AIML files
        new SwitchLanguageTask().run(); // the same files are not fetched again
        ChatbotSdk.getInstance().sendInitRequest();
        OPActivity w = ChatWindow.started(null);
        assertEquals(french + 4, http.count("/cdn/chatdemo/fr/"));
        // The first tab of the section row carries the French section title, which shows the
        // window read the downloaded FAQ.
        TextView tab = (TextView) ((ViewGroup) w.findViewById(ResourceUtils.getResourceId(w, "id", "mRadioGroup_content_IntegralShop"))).getChildAt(0);
        assertEquals("Compte", tab.getText().toString());

        ChatbotSdk.getInstance().setLanguage("xx"); // no data for it: the answer is empty and the cache is cleared
        File faq = new File(ChatbotSdk.getInstance().getSettings().getRegion(), "faq");
        // Both the category table and the region's faq folder must be empty, and a folder that
        // does not exist counts as empty.
        waitFor(() -> new CategoryRepository().getAll().isEmpty() && (faq.list() == null || faq.list().length == 0));
        assertFalse(ChatState.loaded);
    }

    @Test
    public void languageComesFromUserInfoThenPrefsThenLocaleWithLegacyCodes() throws Exception {
        ChatWindow.init();
        ChatConfig config = ChatConfig.getInstance();
        ChatSession user = ChatbotSdk.getInstance().getUserInfo();
        // The user-info language outranks the one set on ChatConfig: with both set, the user's
        // legacy code in is read back as id.
        config.setUserLanguage("de");
        user.setLanguage("in");
        assertEquals("id", config.getLanguage());
        user.setLanguage("");
        // With the user info blank, the config language is used, its dash becomes an underscore,
        // and it is copied into the user info.
        config.setUserLanguage("pt-BR");
        assertEquals("pt_BR", config.getLanguage());
        assertEquals("pt_BR", user.getLanguage());
        Locale locale = Locale.getDefault();
        // The default locale is process-wide, so it is restored in finally even when an assertion
        // fails.
        try {
            user.setLanguage("");
            config.setUserLanguage("");
            config.setFaqDbKey("faq_en.json");
            Locale.setDefault(Locale.FRANCE);
            assertEquals("fr_FR", config.getLanguage());
            assertEquals("0", config.getFaqDbKey()); // a new device language resets the FAQ keys
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void setVipPostsItsValuesWithTheAppIdOnlyWhenOneIsConfigured() throws Exception {
        ChatWindow.init();
        ChatbotSdk sdk = ChatbotSdk.getInstance();
        sdk.setAppId("");
        sdk.setVip("vipA", "tokenA", "uidA");
        sdk.setAppId("chatdemo");
        sdk.setVip("vipB", "tokenB", "uidB");
        waitFor(() -> requests("SetVip", "vipAppId", "vipB") > 0);
        // This check runs only after the vipB post has arrived, and vipB was requested after vipA.
        assertEquals(0, requests("SetVip", "vipAppId", "vipA"));
        ChatHttpServer.Request r = ChatWindow.http.received.stream().filter(q -> "vipB".equals(q.form().get("vipAppId"))).findFirst().get();
        assertEquals("/elva/form/SetVip", r.path());
        assertEquals("tokenB", r.form().get("deviceToken"));
        assertEquals("uidB", r.form().get("uid"));
        assertEquals("chatdemo", r.form().get("appId"));
    }

    private static HashMap<String, Object> metadata(String key, List<String> hsTags, List<String> elvaTags) {
        // The lists are copied into ArrayLists because List.of gives immutable lists, so the map
        // holds ordinary mutable ones.
        HashMap<String, Object> custom = new HashMap<>();
        custom.put("hs-tags", new ArrayList<>(hsTags));
        custom.put("elva-tags", new ArrayList<>(elvaTags));
        HashMap<String, Object> map = new HashMap<>();
        map.put(key, custom);
        return map;
    }

    @Test
    public void metadataTagsAreLoweredJoinedAndElvaTagsWinUnlessEmpty() throws Exception {
        ChatbotSdk sdk = ChatbotSdk.getInstance();
        // Non-empty elva tags win over hs tags and come back lower-cased and comma-joined in
        // order; with empty elva tags, the hs tags are used.
        assertEquals("vip,pay", sdk.extractTags(metadata("hs-custom-metadata", List.of("Old"), List.of("VIP", "Pay"))));
        assertEquals("old", sdk.extractTags(metadata("elva-custom-metadata", List.of("Old"), List.of())));
        assertEquals("", sdk.extractTags(null));
        assertTrue(sdk.normalizeMetadata(null).isEmpty());
        // Normalizing moves elva metadata under the hs key as a JSONObject whose hs-tags is the
        // joined, lower-cased string.
        HashMap map = sdk.normalizeMetadata(metadata("elva-custom-metadata", List.of(), List.of("A", "b")));
        assertEquals("a,b", ((JSONObject) map.get("hs-custom-metadata")).getString("hs-tags"));
    }

    @Test
    public void progressAndRewardDialogsShowAndClose() throws Exception {
        Activity host = ChatWindow.init();
        DialogController dialogs = DialogController.getInstance();
        dialogs.showProgress(host, "Refresh", "Loading…");
        // Runs the main looper's pending tasks, so the dialog has been shown before it is read.
        ShadowLooper.idleMainLooper();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("Loading…", ((TextView) progress.findViewById(ResourceUtils.getResourceId(host, "id", "tv_op_dialog"))).getText().toString());
        dialogs.dismissProgress();
        assertFalse(progress.isShowing());

        dialogs.showDialog(host); // the reward icon's dialog waits for the server's answer
        ShadowLooper.idleMainLooper();
        Dialog reward = ShadowDialog.getLatestDialog();
        View spinner = reward.findViewById(ResourceUtils.getResourceId(host, "id", "pb_op_dialog"));
        assertEquals(View.VISIBLE, spinner.getVisibility());
        JsonParams answer = new JsonParams(new JSONObject("{\"code\":0,\"msg\":\"10 points sent\"}"));
        // The answer is delivered from another thread, as the MQTT answer would be; after join,
        // idling the looper runs any UI update it queued.
        Thread mqtt = new Thread(() -> dialogs.setPendingShow(answer));
        mqtt.start();
        mqtt.join();
        ShadowLooper.idleMainLooper();
        assertEquals("10 points sent", ((TextView) reward.findViewById(ResourceUtils.getResourceId(host, "id", "tv_op_dialog"))).getText().toString());
        assertEquals(View.GONE, spinner.getVisibility());
        dialogs.dismissDialog();
        assertFalse(reward.isShowing());
    }
}
