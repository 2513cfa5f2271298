// Stand-in for MoPub's ImpressionData (impression-level revenue data as JSON).
package com.mopub.network;

import org.json.JSONObject;

/**
 * Holds only the JSON here; MoPub's class also has typed getters.
 */
public class ImpressionData {
    private final JSONObject json;

    ImpressionData(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJsonRepresentation() {
        return json;
    }
}
