/*
 * Uploads one image file as a multipart POST and, when the service answers with a url, passes it
 * to the open chat page as an image message. run does the upload on its own thread and looks the
 * chat page up only afterwards, so a page closed meanwhile gets nothing. Every failure, from a
 * network error to a non-2xx status, ends as a null url and no message.
 */
package com.miraro.chatbot.network.task;

import com.miraro.chatbot.faq.ChatFragment;
import com.miraro.chatbot.helper.HttpRequest;
import com.miraro.chatbot.helper.LogHelper;
import com.miraro.chatbot.helper.StringUtils;
import com.miraro.chatbot.view.ActivityHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Uploads a picture to the chat service (multipart form, one file part) and hands the url it is
 * stored under to the chat window, which sends it as an image line.
 */
public class ImageUploadTask implements Runnable {
    private final File file;

    public ImageUploadTask(File file) {
        this.file = file;
    }

    @Override
    public void run() {
        String url = upload();
        ChatFragment chatFragment = ActivityHolder.getChatFragment();
        if (!StringUtils.isEmpty(url) && chatFragment != null) {
            chatFragment.sendImageMessage(url);
        }
    }

    private String upload() {
        HttpURLConnection conn = null;
        String boundary = "----ElvaUpload" + System.currentTimeMillis();
        try {
            conn = (HttpURLConnection) new URL(HttpRequest.serviceUrl("UploadImage")).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream out = conn.getOutputStream();
            // Part header: the opening boundary, the field name file with the file's own name, a
            // generic image type, then the blank line that ends the headers before the raw bytes.
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                    + file.getName() + "\"\r\nContent-Type: image/*\r\n\r\n").getBytes("UTF-8"));
            out.write(read(new FileInputStream(file)));
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.close();
            // Integer division keeps only the status class, so 200 or 201 give 2 and pass, while
            // 404 gives 4 and returns null.
            if (conn.getResponseCode() / 100 != 2) {
                return null;
            }
            String body = new String(read(conn.getInputStream()), "UTF-8");
            LogHelper.getInstance().print("Elva upload image result:" + body);
            // A body without a url field yields an empty string here rather than null.
            return new JSONObject(body).optString("url");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Reads the stream to its end into memory and closes it, so the whole image is buffered before
     * it is written out.
     */
    private static byte[] read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        in.close();
        return buf.toByteArray();
    }
}
