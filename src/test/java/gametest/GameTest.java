/*
 * Checks what a launcher start of AppActivity sets up and how it behaves afterwards. This covers
 * plug-in state such as the UDID, the payment channel, the log files, the held activity and the
 * install channel. It also covers the lifecycle calls passed on to the ad library, the splash
 * view, strings sent to the native side, the UDID service binder, screen queries and push display.
 * Launch.start clears the native-side call list, so each test reads only calls made after its own
 * launch.
 */
package gametest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import casino.video.poker.winning.android.R;

import com.adjust.sdk.Adjust;
import com.miraro.chatbot.view.ActivityHolder;
import com.mopub.common.MoPub;
import com.onesignal.OneSignal;
import com.pridelor.commonlib.deeplink.PluginDeepLink;
import com.pridelor.commonlib.payment.PridelorCocosPayment;
import com.pridelor.commonlib.screenAdaptation.PluginScreenAdapt;
import com.pridelor.commonlib.udid.PluginUDID;
import com.pridelor.commonlib.udid.openudid.OpenUDID_service;
import com.pridelor.commonlib.xlog.PluginXLog;
import com.pridelor.videopoker.AppActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import nativeside.NativeSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import stubserver.PlayStoreBilling;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * Concatenates every log file the plug-in reports, read as bytes and decoded with the default
     * charset; an empty path list yields an empty string.
     */
    private static String log() throws Exception {
        Object[] files = PluginXLog.getLogFilesPath();
        String text = "";
        for (Object file : files) {
            text += new String(Files.readAllBytes(new File(file.toString()).toPath()));
        }
        return text;
    }

    @Test
    public void launchInitialisesEveryPluginAndHandsOnTheLifecycle() throws Exception {
        // Launch does not clear the lifecycle list, so it is emptied here to compare the whole
        // sequence from onCreate.
        MoPub.lifecycle.clear();
        // Billing is installed before the launch. Init then yields one nativeOnInit call, which
        // idleUntil(1) waits for because the answer comes from the billing thread.
        PlayStoreBilling.install();
        AppActivity activity = Launch.start();
        assertTrue(activity.isTaskRoot());
        assertFalse(PluginUDID.getUDID().isEmpty());
        assertEquals("GOOGLEPLAY", PridelorCocosPayment.getChannel());
        PridelorCocosPayment.init("key", new Object[] {"gold"}, false);
        Launch.idleUntil(1);
        assertEquals("nativeOnInit(true, )", NativeSide.named("nativeOnInit").get(0));
        assertTrue(PluginXLog.getLogFilesPath().length > 0);
        assertSame(activity, ActivityHolder.getActivity());
        assertEquals("", PluginDeepLink.getDeepLinkInstallChannel());
        assertEquals(List.of("onCreate", "onStart", "onResume"), MoPub.lifecycle);

        PluginXLog.logi("GameTest", "before stop");
        // Log lines are not in the files until the activity stops: the line is missing before stop
        // and present after it. A line written after destroy never reaches the files.
        assertFalse(log().contains("before stop"));
        Launch.controller.pause().stop();
        assertTrue(log().contains("before stop"));
        Launch.controller.restart().resume();
        activity.onBackPressed();
        Launch.controller.pause().stop().destroy();
        PluginXLog.logi("GameTest", "after destroy");
        assertFalse(log().contains("after destroy"));
        // onBackPressed sits between resume and pause in the list, so the back press is passed on
        // as well as the lifecycle steps.
        assertEquals(List.of("onCreate", "onStart", "onResume", "onPause", "onStop", "onRestart", "onStart",
                "onResume", "onBackPressed", "onPause", "onStop", "onDestroy"), MoPub.lifecycle);

        // launched into the task again, not as its root: no plug-ins, and its lifecycle still runs
        ActivityController<AppActivity> again = Robolectric.buildActivity(AppActivity.class);
        // Marking the second activity as not the task root before setup selects that path; the
        // test passes if its whole lifecycle runs without an exception.
        shadowOf(again.get()).setIsTaskRoot(false);
        again.setup().pause().stop().destroy();
    }

    @Test
    public void splashShowsHidesAndShowsTheSameImage() {
        AppActivity activity = Launch.start();
        AppActivity.showSplash();
        // The splash is read as child 1 of the content view.
        ImageView splash = (ImageView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
        assertEquals(R.drawable.splash_bg, shadowOf(splash.getDrawable()).getCreatedFromResId());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, splash.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, splash.getLayoutParams().height);
        assertEquals(View.VISIBLE, splash.getVisibility());
        AppActivity.hideSplash();
        assertEquals(View.GONE, splash.getVisibility());
        AppActivity.showSplash();
        assertEquals(View.VISIBLE, splash.getVisibility());
        // Showing again reuses the hidden view: the content view still has two children, not
        // three.
        assertEquals(2, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void stringsReachTheNativeSide() {
        Launch.start();
        AppActivity.initUtils();
        // US is the test environment's default country.
        assertEquals("US", AppActivity.getCountry());
        AppActivity.getPushUserID();
        AppActivity.getAdjustAdid();
        AppActivity.getAdjustGpsAdid();
        Launch.idle();
        List<String> calls = NativeSide.named("nativeOnStringUpdate");
        // Calls arrive in request order. The push user id is empty here, and the GPS advertising
        // id must have the 36-character UUID form.
        assertEquals("nativeOnStringUpdate(PushUserID, )", calls.get(0));
        assertEquals("nativeOnStringUpdate(AdjustADID, " + Adjust.getAdid() + ")", calls.get(1));
        assertTrue(calls.get(2).matches("nativeOnStringUpdate\\(AdjustGPSADID, [0-9a-f-]{36}\\)"));
    }

    @Test
    public void udidIsKeptAcrossRestartsAndServedToOtherApps() throws Exception {
        Launch.start();
        // The UDID must stay the same across a second launch.
        String udid = PluginUDID.getUDID();
        Launch.start();
        assertEquals(udid, PluginUDID.getUDID());

        // Binds the UDID service with the org.OpenUDID.GETUDID action named in its test.
        IBinder binder = Robolectric.setupService(OpenUDID_service.class).onBind(new Intent("org.OpenUDID.GETUDID"));
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // Transaction 1 echoes the int written first and then writes the UDID, so the reply is
        // read in that order after both parcels are rewound.
        data.writeInt(4711);
        data.setDataPosition(0);
        assertTrue(binder.transact(1, data, reply, 0));
        reply.setDataPosition(0);
        assertEquals(4711, reply.readInt());
        assertEquals(udid, reply.readString());
    }

    @Test
    public void screenQueries() {
        Launch.start();
        // Here the device reports no notch, the Android version equals the running SDK level, and
        // the unset system property reads as an empty string.
        assertFalse(PluginScreenAdapt.isHaveNotchInScreen());
        assertEquals(Build.VERSION.SDK_INT, PluginScreenAdapt.androidVersion());
        assertEquals("", PluginScreenAdapt.getProp("ro.miui.notch"));
    }

    @Test
    public void pushIsDisplayedWithTheExtendersColour() throws Exception {
        AppActivity activity = Launch.start();
        Bundle push = new Bundle();
        push.putString("title", "Bonus");
        push.putString("alert", "Free chips waiting");
        // deliver returns true when the push was handled. The newest notification must carry the
        // extender's colour and the alert as its body text.
        assertTrue(OneSignal.deliver(push));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        Notification notification = shown.get(shown.size() - 1);
        assertEquals(0xFFFF0000, notification.color);
        assertEquals("Free chips waiting", notification.extras.getString(Notification.EXTRA_TEXT));
    }
}
