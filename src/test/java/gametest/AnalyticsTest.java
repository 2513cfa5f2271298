/*
 * Drives the analytics plug-in after a launch and checks what each event library recorded.
 * Purchase amounts given with a decimal comma come out as dotted numbers with upper-cased
 * currencies. Facebook parameter names and values are paired by position from comma-separated
 * strings. The recording lists are cleared first, so index positions in later assertions count
 * only this test's events.
 */
package gametest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.adjust.sdk.Adjust;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pridelor.commonlib.analytics.PluginAnalytics;
import com.pridelor.commonlib.firebase.PluginFirebase;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    @Test
    public void facebookAndAdjustEvents() {
        Launch.start();
        // Clearing here fixes the indexes used below: the first block adds three Facebook entries
        // (indices 0 to 2) and two Adjust entries, so the Turkish purchase lands at index 3 and at
        // index 2.
        AppEventsLogger.logged.clear();
        Adjust.tracked.clear();
        PluginAnalytics.FacebookManualIAPEvent("coins", "4,99", "usd");
        PluginAnalytics.FacebookEvent("level", "id,mode", "3,fast");
        // Two names but one value: the expected list has no entry for this event, so a count
        // mismatch drops the whole event instead of pairing part of it.
        PluginAnalytics.FacebookEvent("dropped", "a,b", "1");
        PluginAnalytics.FacebookEvent("plain", "", "");
        PluginAnalytics.AdjustIapEvent("tok1", "4,99", "usd");
        PluginAnalytics.AdjustEvent("tok2");
        Launch.idle();
        assertEquals(List.of("fb_mobile_purchase 4.99 USD {type=coins}", "level {id=3, mode=fast}", "plain {}"),
                AppEventsLogger.logged);
        assertEquals(List.of("event tok1 4.99 USD", "event tok2"), Adjust.tracked);

        // on a Turkish device, an amount with a thousands separator
        Locale device = Locale.getDefault();
        // Under tr-TR the dot groups thousands and the comma marks decimals, so "1.234,56" must
        // become 1234.56. The finally block puts the device locale back so later tests are not
        // affected.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            PluginAnalytics.FacebookManualIAPEvent("gems", "1.234,56", "inr");
            PluginAnalytics.AdjustIapEvent("tok3", "1.234,56", "inr");
            Launch.idle();
        } finally {
            Locale.setDefault(device);
        }
        assertEquals("fb_mobile_purchase 1234.56 INR {type=gems}", AppEventsLogger.logged.get(3));
        assertEquals("event tok3 1234.56 INR", Adjust.tracked.get(2));
        assertNotNull(PluginAnalytics.getADId());
        assertNull(PluginAnalytics.getAmazoneAdid()); // not a Fire OS device
    }

    @Test
    public void firebaseEventCarriesItsParameter() {
        Launch.start();
        PluginFirebase.logEvent("level_up", "level", "7");
        List<String> logged = FirebaseAnalytics.logged;
        // Only the newest entry is read, because Launch.start does not clear the Firebase list and
        // other events may already be in it.
        assertEquals("level_up Bundle[{level=7}]", logged.get(logged.size() - 1));
    }
}
