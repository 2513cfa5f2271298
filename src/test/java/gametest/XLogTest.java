/*
 * Checks the app's log output end to end under Robolectric. After Launch.start, one line is logged
 * at each of five levels and flushed. The single reported log file must then sit under the app's
 * cache log folder and hold only the info, warning and error lines. Once PluginXLog.close has run,
 * it must take no more lines.
 */
package gametest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pridelor.commonlib.xlog.PluginXLog;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XLogTest {
    @Test
    public void logWritesFilesUnderTheCachePath() throws Exception {
        Launch.start();
        PluginXLog.logv("T", "v-line");
        PluginXLog.logd("T", "d-line");
        PluginXLog.logi("T", "i-line");
        PluginXLog.logw("T", "w-line");
        PluginXLog.loge("T", "e-line");
        // Flushing first makes the buffered lines reach the disk before the file is read back with
        // Files.readString.
        PluginXLog.flush();
        Object[] files = PluginXLog.getLogFilesPath();
        assertEquals(1, files.length);
        Path file = Path.of((String) files[0]);
        assertTrue(file.toString().contains("/cache/VideoPoker/log/VideoPoker_"));
        String log = Files.readString(file);
        // the appender is opened at level INFO
        assertTrue(log.contains("[I]") && log.contains("i-line") && log.contains("w-line") && log.contains("e-line"));
        assertFalse(log.contains("v-line") || log.contains("d-line"));
        PluginXLog.close();
        PluginXLog.loge("T", "after-close");
        PluginXLog.flush();
        assertFalse(Files.readString(file).contains("after-close"));
    }
}
