/*
 * Robolectric test that starts the game's AppActivity with NativeSide printing switched on, then
 * drives each plugin once: billing init with one configured product, a login answered with a fixed
 * signed-in result, a reward video load, and the device id and country lookups. Launch.idle and
 * Launch.idleUntil let pending work run between the steps, and the finally block switches printing
 * off again even when a step throws.
 */
package examples;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.pridelor.commonlib.FacebookAndroid;
import com.pridelor.commonlib.PluginMopub;
import com.pridelor.commonlib.payment.PridelorCocosPayment;
import com.pridelor.commonlib.udid.PluginUDID;
import com.pridelor.videopoker.AppActivity;

import gametest.Launch;

import java.util.ArrayList;
import java.util.List;

import nativeside.NativeSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.PlayStoreBilling;

/**
 * The game's start: AppActivity launched as Android would, with this class playing the game's
 * native side (every native callback is printed). Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    @Test
    public void play() throws Exception {
        NativeSide.print = true;
        try {
            // The product is registered before the payment init below names it.
            PlayStoreBilling.install().setProduct("chips_100", "$0.99", "USD");
            AppActivity activity = Launch.start();
            System.out.println("AppActivity started, task root: " + activity.isTaskRoot());

            PridelorCocosPayment.init("play-key", new Object[] {"chips_100"}, true);
            Launch.idleUntil(2);

            // Logging out first means the login below starts from no stored session.
            LoginManager.getInstance().logOut();
            FacebookAndroid.logInWithReadPermissions(new Object[] {"public_profile"});
            Launch.idle();
            Intent signIn = new Intent().putExtra("user_id", "1001").putExtra("name", "Ann")
                    .putStringArrayListExtra("granted", new ArrayList<>(List.of("public_profile")))
                    .putStringArrayListExtra("declined", new ArrayList<>());
            // Answers the pending login activity with RESULT_OK and these extras: user id, name,
            // and the lists of granted and declined permissions.
            Launch.answer(Activity.RESULT_OK, signIn);

            PluginMopub.loadRewardVideo("rewarded-unit");
            Launch.idle();

            System.out.println("getUDID() = " + PluginUDID.getUDID());
            System.out.println("getCountry() = " + AppActivity.getCountry());
            AppActivity.initUtils();
            AppActivity.getAdjustAdid();
            Launch.idle();
        } finally {
            NativeSide.print = false;
        }
    }
}
