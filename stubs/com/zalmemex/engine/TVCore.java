/*
 * Stand-in for the streaming engine (native code that can't be had here, not rebuilt): the members that
 * the plug-in calls. initCore and start answer on their own thread, as an engine does; start reports a
 * local HLS address built from the channel link.
 */
package com.zalmemex.engine;

import android.content.Context;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

public class TVCore {
    private static final TVCore INSTANCE = new TVCore();
    public String version = "670.0.0";
    private TVListener listener;

    public static TVCore getInstance() {
        return INSTANCE;
    }

    public static void initCore(Context context, TVCore core) {
        new Thread(() -> core.listener.onInited("{}")).start();
    }

    public String getVersion() {
        return version;
    }

    public void setOption(String key, String value) {
    }

    public void setTVListener(TVListener listener) {
        this.listener = listener;
    }

    public void start(String link) {
        new Thread(() -> {
            listener.onStart("{\"link\":" + JSONObject.quote(link) + "}");
            try {
                Thread.sleep(100); // an engine takes a moment to prepare the stream
            } catch (InterruptedException ignored) {
            }
            String hls = "http://127.0.0.1:8902/" + URLEncoder.encode(link, StandardCharsets.UTF_8) + ".m3u8";
            listener.onPrepared(new JSONObject(Map.of("hls", hls)).toString());
        }).start();
    }

    public void stop() {
        listener.onStop("{}");
    }
}
