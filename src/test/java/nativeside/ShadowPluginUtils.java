/*
 * Robolectric shadow that turns PluginUtils' string-update callback into a NativeSide entry
 * holding its key and value, such as "nativeOnStringUpdate(k, v)".
 */
package nativeside;

import com.pridelor.commonlib.utils.PluginUtils;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PluginUtils.class)
public class ShadowPluginUtils {
    @Implementation
    protected static void nativeOnStringUpdate(String key, String value) {
        NativeSide.record("nativeOnStringUpdate", key, value);
    }
}
