/*
 * Robolectric tests of the chat page driven as a player: robot answers from the FAQ and AIML,
 * input limits and suggestions, picture upload, voice input and leaving. open() builds the window
 * with a show type through ChatWindow.open and keeps its input box and message list, and type(),
 * rows() and received() then act on those and on ChatMqttServer, idling the main looper between
 * polls. Before each test, reset() drops any connection an earlier window left and sets
 * MessageTypeResolver.overrideType to "0"; one test later changes it to "3".
 */
package chattest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import chatserver.ChatMqttServer;

import com.miraro.chatbot.OPActivity;
import com.miraro.chatbot.data.FaqRepository;
import com.miraro.chatbot.db.model.Answer;
import com.miraro.chatbot.helper.MessageTypeResolver;
import com.miraro.chatbot.helper.ResourceUtils;
import com.miraro.chatbot.model.ChatSettings;
import com.miraro.chatbot.mqtt.MqttManager;
import com.miraro.chatbot.view.ActivityHolder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Random;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Issue 5 jobs 5-7: robot chat, picture and voice, leaving (the chat page driven as a player). */
@RunWith(RobolectricTestRunner.class)
public class RobotChatTest {
    /**
     * The current window and its input box and message list, replaced on each open().
     */
    OPActivity op;
    EditText input;
    ListView rows;

    @Before
    public void reset() {
        // A window of an earlier test may have left the MQTT connection (with its player's topic) open.
        if (ActivityHolder.getActivity() != null) MqttManager.getInstance().disconnectWhenActive();
        // A static, so it is set for every test; backClosesTheRobotWindowAndTheDraftIsKept changes
        // it mid-test.
        MessageTypeResolver.overrideType = "0";
    }

    void open(int showType) throws Exception {
        Bundle extras = new Bundle();
        extras.putInt("showType", showType);
        // Index 99 is clamped to the last page, the chat page.
        extras.putInt("defaultTabIndex", 99);
        op = ChatWindow.open(extras);
        input = (EditText) v("ab__input_edit");
        rows = (ListView) v("ab__msg_list");
    }

    View v(String id) {
        return op.findViewById(ResourceUtils.getResourceId(op, "id", id));
    }

    /** The chat rows as shown (text or picture url), waiting up to 5 s for n of them. */
    ArrayList<String> rows(int n) throws Exception {
        ArrayList<String> out = new ArrayList<>();
        // Up to 50 rounds, 100 ms apart after the first, each rebuilding the list from the
        // adapter; it returns whatever it has if fewer than n appear, so a caller's get() then
        // fails with IndexOutOfBoundsException.
        for (int t = 0; t < 50 && out.size() < n; t++) {
            Thread.sleep(t == 0 ? 0 : 100);
            ShadowLooper.idleMainLooper();
            out.clear();
            for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
                ChatSettings row = (ChatSettings) rows.getAdapter().getItem(i);
                out.add(row.getSenderName() + ": " + row.getMessage());
            }
        }
        return out;
    }

    ChatMqttServer.Message received(String cmd) throws Exception {
        ChatMqttServer.Message m = null;
        for (int t = 0; t < 100 && m == null; t++) {
            ShadowLooper.idleMainLooper();
            // Up to 100 awaits of 100 ms, about 10 s in all.
            m = ChatWindow.chat.await(cmd, 100);
        }
        assertNotNull(cmd + " not received", m);
        return m;
    }

    void type(String text) {
        input.append(text); // as the keyboard does: the text box's own text grows
        // Runs whatever the text change posts to the main thread before the test checks the views.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void robotAnswersFromFaq() throws Exception {
        open(0);
        ListView faq = (ListView) v("lv_alert_faq");
        // Typing "pass" shows the FAQ suggestions; picking one copies its question into the input
        // and hides the list.
        type("pass");
        assertEquals(View.VISIBLE, faq.getVisibility());
        assertEquals("How do I reset my password?", ((Answer) faq.getAdapter().getItem(0)).getText());
        shadowOf(faq).performItemClick(0);
        assertEquals("How do I reset my password?", input.getText().toString());
        assertEquals(View.GONE, faq.getVisibility());
        // Sending empties the input; with no user name the player's line shows as anonymous,
        // followed by the bot's answer.
        v("ab__input_send_btn").performClick();
        assertEquals("", input.getText().toString());
        assertEquals(java.util.List.of("anonymous: How do I reset my password?",
                "Bot: Tap Settings, then Account, then Reset password."), rows(2));
    }

    @Test
    public void robotAnswersFromTheStoryThenTheFaqAimlWhenNoFaqMatches() throws Exception {
        open(0);
        type("hello");
        v("ab__input_send_btn").performClick();
        // A story line answers the greeting.
        assertEquals("Bot: Hello! How can I help you?", rows(2).get(1));
        type("Can I play offline?");
        v("ab__input_send_btn").performClick();
        // A question with no FAQ match is answered from the FAQ AIML, the fourth row.
        assertEquals("Bot: Please look at the FAQ or ask for an agent.", rows(4).get(3));
    }

    @Test
    public void inputRules() throws Exception {
        open(0);
        View send = v("ab__input_send_btn");
        type("   ");
        // Whitespace alone leaves send disabled.
        assertFalse(send.isEnabled());
        type("x".repeat(798)); // 801 characters, 798 after trimming
        assertTrue(send.isEnabled());
        input.setText("");
        // The limit is on trimmed text: 801 characters, three of them spaces, pass, but 801
        // letters turn the text red, disable send and toast; deleting one to reach 800 restores
        // both.
        type("x".repeat(801));
        assertFalse(send.isEnabled());
        assertEquals(Color.RED, input.getCurrentTextColor());
        assertEquals("No more than 800 characters", ShadowToast.getTextOfLatestToast());
        input.getText().delete(0, 1);
        assertTrue(send.isEnabled());
        assertEquals(Color.BLACK, input.getCurrentTextColor());

        // suggestions: a question asked in two sections shows once, a blank one never
        new FaqRepository().importJson(new JSONArray("[{faqId:d1,sectionId:s1,question:'Reset my PIN',answer:a},"
                + "{faqId:d2,sectionId:s2,question:'Reset my PIN',answer:b},{faqId:d3,sectionId:s2,question:'   ',answer:c}]"));
        // After the import the same question in two sections gives one suggestion, and the blank
        // question matches nothing.
        ListView faq = (ListView) v("lv_alert_faq");
        input.setText("");
        type("PIN");
        assertEquals(View.VISIBLE, faq.getVisibility());
        assertEquals(1, faq.getAdapter().getCount());
        input.setText("");
        type("   ");
        // Blank input hides the suggestion list.
        assertEquals(View.GONE, faq.getVisibility());
    }

    @Test
    public void pictureIsCompressedShownUploadedAndSent() throws Exception {
        // Mounted storage is needed for the copies below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open(3);
        received("login");
        assertEquals(View.GONE, v("ab__chat_word_voice").getVisibility()); // no recognizer on this device
        File pic = new File(op.getExternalFilesDir(null), "big.png");
        // Random pixels barely compress, so a 1250 by 1250 RGB PNG stays near 1250 times 1250
        // times 3, about 4.7 million bytes, above the 4,000,000 limit the assert checks.
        BufferedImage img = new BufferedImage(1250, 1250, BufferedImage.TYPE_INT_RGB);
        Random rnd = new Random(1);
        for (int y = 0; y < 1250; y++) for (int x = 0; x < 1250; x++) img.setRGB(x, y, rnd.nextInt());
        ImageIO.write(img, "png", pic);
        assertTrue(pic.length() > 4000 * 1000);
        ShadowActivity window = shadowOf(op);

        // without the storage permission the pick only asks for it
        v("ab__open_album").performClick();
        // The pick starts ACTION_GET_CONTENT; without the permission its result only triggers a
        // permission request with code 3 and no upload.
        ShadowActivity.IntentForResult pick = window.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        window.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
        assertEquals(3, window.getLastRequestedPermission().requestCode);
        assertEquals(0, ChatWindow.http.count("UploadImage"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        v("ab__open_album").performClick();
        pick = window.getNextStartedActivityForResult();
        window.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
        // Once permitted, the one row shows a file URL of a copy under ElvaUploadImg.
        String local = rows(1).get(0);
        assertTrue(local, local.contains("file://") && local.contains("/ElvaUploadImg/"));
        assertTrue(new File(local.substring(local.indexOf("file://") + 7)).length() < 4000 * 1000);
        ChatMqttServer.Message sent = received("chat.send");
        assertEquals("1", sent.params().getString("imgFlag"));
        // imgFlag "1" marks a picture; the message is the URL the HTTP server gave for the upload,
        // whose body was also under the limit.
        assertTrue(sent.params().getString("msg").startsWith(ChatWindow.http.url("/cdn/upload/")));
        assertTrue(ChatWindow.http.await("UploadImage", 1000).body().length < 4000 * 1000);
        assertEquals(1, rows(1).size()); // the local copy stays the picture's one row

        // getView builds the row; tapping its image shows the full picture and hides rl_id1, and
        // tapping the full picture reverses both.
        View row = rows.getAdapter().getView(0, null, rows);
        row.findViewById(ResourceUtils.getResourceId(op, "id", "iv_msg_image")).performClick();
        assertEquals(View.VISIBLE, v("imageViewFull").getVisibility());
        assertEquals(View.GONE, v("rl_id1").getVisibility());
        v("imageViewFull").performClick();
        assertEquals(View.GONE, v("imageViewFull").getVisibility());
        assertEquals(View.VISIBLE, v("rl_id1").getVisibility());

        // picked through the documents provider from the primary storage
        ResolveInfo docs = new ResolveInfo();
        // Registers the external storage documents provider, so document id
        // "primary:Pictures/big.png" resolves to the copy made on external storage.
        docs.providerInfo = new ProviderInfo();
        docs.providerInfo.authority = "com.android.externalstorage.documents";
        shadowOf(op.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), docs);
        File shared = new File(Environment.getExternalStorageDirectory(), "Pictures/big.png");
        shared.getParentFile().mkdirs();
        Files.copy(pic.toPath(), shared.toPath(), StandardCopyOption.REPLACE_EXISTING);
        v("ab__open_album").performClick();
        pick = window.getNextStartedActivityForResult();
        window.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildDocumentUri(docs.providerInfo.authority, "primary:Pictures/big.png")));
        assertTrue(rows(2).get(1), rows(2).get(1).contains("/ElvaUploadImg/"));

        // A non-picture document adds no row and shows a toast.
        v("ab__open_album").performClick();
        pick = window.getNextStartedActivityForResult();
        window.receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.example.docs/document/notes.pdf")));
        assertEquals("Only pictures can be uploaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void speechIsAppendedToTheInput() throws Exception {
        ResolveInfo recognizer = new ResolveInfo();
        // A resolvable recognizer activity makes the voice button usable for this test.
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "speech";
        recognizer.activityInfo.name = "speech.Recognizer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        open(0);
        type("hi ");
        v("ab__chat_word_voice").performClick();
        ShadowActivity window = shadowOf(op);
        ShadowActivity.IntentForResult speech = window.getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
        ArrayList<String> heard = new ArrayList<>(java.util.List.of("refund please", "fun please"));
        // Of the heard results, the first is appended to the text already typed, giving "hi refund
        // please".
        window.receiveResult(speech.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        assertEquals("hi refund please", input.getText().toString());
    }

    @Test
    public void backClosesTheRobotWindowAndTheDraftIsKept() throws Exception {
        open(0);
        received("login");
        type("How do I get a refund?");
        v("ab__input_send_btn").performClick();
        assertEquals(2, rows(2).size());
        // Set before back, so close carries closeType "3", along with type 1 and the two rows as
        // history.
        MessageTypeResolver.overrideType = "3";
        op.onBackPressed();
        ChatMqttServer.Message close = received("close");
        assertEquals(1, close.params().getInt("type"));
        assertEquals("3", close.params().getString("closeType"));
        assertEquals(2, close.params().getJSONArray("history").length());
        assertTrue(op.isFinishing());

        // A draft typed in the agent window and left with back is restored when the window opens
        // again.
        open(3);
        type("my order 42 did");
        op.onBackPressed();
        assertTrue(op.isFinishing());
        open(3);
        assertEquals("my order 42 did", input.getText().toString());
    }
}
