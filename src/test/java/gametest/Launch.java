package gametest;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.pridelor.videopoker.AppActivity;

import nativeside.NativeSide;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** Starts AppActivity as the launcher would (task root) and plays the host around it. */
public final class Launch {
    /**
     * Controller of the latest start; tests drive the activity's lifecycle through it.
     */
    public static ActivityController<AppActivity> controller;

    private Launch() {
    }

    public static AppActivity start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public static AppActivity start(Intent intent) {
        // Cleared on every start, so native-side checks see only calls from this launch on.
        NativeSide.calls.clear();
        // An explicit component makes the launcher intent resolve to AppActivity.
        intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), AppActivity.class));
        // setup runs create, start and resume, the way a launcher start does.
        controller = Robolectric.buildActivity(AppActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    /** Runs the posted main-looper work (the engine's GL-thread callbacks included). */
    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the native side has received that many calls (billing answers
     *  come back from the billing library's own thread). */
    public static void idleUntil(int calls) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s; it counts every native-side call, not one name,
        // and the final idle runs work posted by the last answer.
        for (int i = 0; i < 500 && NativeSide.calls.size() < calls; i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
    }

    /** Answers the screen the activity last started for a result; returns that screen's intent. */
    public static Intent answer(int resultCode, Intent data) {
        ShadowActivity activity = shadowOf(controller.get());
        // Each answer uses up one started screen; with none started, request is null and the call
        // fails.
        ShadowActivity.IntentForResult request = activity.getNextStartedActivityForResult();
        activity.receiveResult(request.intent, resultCode, data);
        idle();
        return request.intent;
    }
}
