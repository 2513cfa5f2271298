// Stand-in for MoPub's ImpressionsEmitter: each impression of an in-process ad reaches its listeners.
package com.mopub.network;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ImpressionsEmitter {
    private static final List<ImpressionListener> listeners = new ArrayList<>();

    public static void addListener(ImpressionListener listener) {
        listeners.add(listener);
    }

    /** Called by the stand-in ads when one is shown. */
    public static void send(String adUnitId, String format) {
        ImpressionData data;
        try {
            // Only unit id and format here; MoPub's also holds revenue.
            data = new ImpressionData(new JSONObject().put("adunit_id", adUnitId).put("adunit_format", format));
        } catch (JSONException e) {
            data = null;
        }
        for (ImpressionListener listener : new ArrayList<>(listeners)) {
            listener.onImpression(adUnitId, data);
        }
    }
}
