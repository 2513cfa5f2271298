/*
 * Checks that the deep-link plug-in reads userInfo, code, channel and friendInviteCode from a VIEW
 * intent, both at launch and from a later new intent, and that the clean calls blank only some of
 * the values. It also checks that the install post-back polls a local HTTPS verification server
 * until it gets a channel, then stops polling, even across a relaunch.
 */
package gametest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import com.pridelor.commonlib.deeplink.PluginDeepLink;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubserver.DeepLinkVerifyServer;
import stubserver.HttpsRoutes;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    private static List<String> link() {
        return List.of(PluginDeepLink.getDeepLinkUserInfo(), PluginDeepLink.getDeepLinkCode(),
                PluginDeepLink.getDeepLinkChannel(), PluginDeepLink.getDeepLinkFriendInviteCode());
    }

    private static Intent view(String query) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("videopoker://open?" + query));
    }

    /**
     * Polls up to 100 times at 100 ms, about ten seconds, then asserts the condition, so a timeout
     * fails the test instead of passing silently.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void linkValuesAndInstallPostBack() throws Exception {
        DeepLinkVerifyServer server = new DeepLinkVerifyServer();
        // Routes the server's host name to the local port so the plug-in's HTTPS requests reach
        // this server.
        HttpsRoutes.route(DeepLinkVerifyServer.HOST, server.port());
        try {
            // The server starts out unavailable, so the first post-backs get no state and the
            // plug-in has to keep polling.
            server.available = false;
            String pkg = Launch.start(view("userInfo=u1&code=c1&channel=ch1&friendInviteCode=f1")).getPackageName();
            assertEquals(List.of("u1", "c1", "ch1", "f1"), link());
            // The second link is delivered with newIntent and is read only after the pause and
            // resume that follow it.
            Launch.controller.newIntent(view("userInfo=u2&code=c2&channel=ch2&friendInviteCode=f2")).pause().resume();
            assertEquals(List.of("u2", "c2", "ch2", "f2"), link());
            PluginDeepLink.cleanDeepLinkCode();
            // cleanDeepLinkCode blanks the code and the channel together, and leaves userInfo and
            // the invite code as they were.
            assertEquals(List.of("u2", "", "", "f2"), link());
            PluginDeepLink.cleanDeepLinkFriendInviteCode();
            assertEquals(List.of("u2", "", "", ""), link());

            // the post-back polls until the server answers with a state
            waitFor(() -> server.requests.size() > 0);
            assertTrue(server.requests.get(0).startsWith("appname=winningvideopoker&packagename=" + pkg + "&device=Android"));
            server.click("winningvideopoker", pkg, "fbads");
            server.available = true;
            waitFor(() -> PluginDeepLink.getDeepLinkInstallChannel().equals("fbads"));
            // Once the channel has arrived, polling must have stopped: a 2.5 s wait, a fresh
            // launch and another 2.5 s must add no request, and the channel must survive the
            // relaunch.
            Thread.sleep(2500);
            int polls = server.requests.size();
            Launch.start();
            Thread.sleep(2500);
            assertEquals(polls, server.requests.size());
            assertEquals("fbads", PluginDeepLink.getDeepLinkInstallChannel());
        } finally {
            server.stop();
        }
    }
}
