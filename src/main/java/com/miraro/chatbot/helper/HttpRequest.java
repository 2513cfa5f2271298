/*
 * Sends one form-encoded POST per call to the url given at construction, with a params map set
 * beforehand as the body. post() encodes and writes the params, then reads the whole reply through
 * readAll, which FileCacheManager also uses for downloads. Any non-2xx status or exception yields
 * null, and an opened connection is disconnected in every case.
 */
package com.miraro.chatbot.helper;

import com.miraro.chatbot.mqtt.MqttManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * A form POST to the chat service; post() gives the response body, or null on failure.
 */
public class HttpRequest {
    private final String url;
    /**
     * Optional; when it is left null, post() sends an empty body.
     */
    private Map<String, String> params;

    public HttpRequest(String url) {
        this.url = url;
    }

    /** https url of a chat service form endpoint; the user token is the host, as in SwitchLanguageTask. */
    public static String serviceUrl(String path) {
        String host = MqttManager.getUserToken();
        return "https://" + (StringUtils.isEmpty(host) ? "chat.service.example" : host) + "/elva/form/" + path;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public String post() {
        HttpURLConnection conn = null;
        try {
            StringBuilder body = new StringBuilder();
            if (params != null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    // Pairs are joined with '&', keys and values are URL-encoded, and null values
                    // become empty: {a:"x y", b:null} gives "a=x+y&b=", in map order.
                    if (body.length() > 0) body.append('&');
                    body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
                }
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // Integer division keeps the hundreds digit, so 204 passes while 302 or 404 give null.
            if (conn.getResponseCode() / 100 != 2) {
                return null;
            }
            return readAll(conn.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        // Bytes are collected whole and decoded once at the end, so a multi-byte UTF-8 character
        // split across two 8 KB reads stays intact.
        for (int n; (n = in.read(b)) != -1; ) buf.write(b, 0, n);
        in.close();
        return buf.toString("UTF-8");
    }
}
