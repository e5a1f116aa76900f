/*
 * Loads a native TV core library once per process and uses it to turn channel links into HLS play
 * URLs. init hands work to a background looper thread, which copies the library from assets or
 * downloads it. That thread then posts to the main thread, which loads and version-checks the
 * core, attaches the listener and registers a stop broadcast receiver. getPlayUrl blocks its
 * caller, first on loadLock until loading ends and then on playLock until the core's onPrepared
 * callback supplies a URL or the timeout passes. The last completed link and URL are cached, so
 * repeating the same request returns at once.
 */
package app.tvbus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zalmemex.engine.TVCore;
import com.zalmemex.engine.TVListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public class TvBusManager {
    public static final TvBusManager INSTANCE = new TvBusManager();
    /**
     * Set only by the core's onInited callback; once true, init does nothing and getPlayUrl skips
     * the loading wait.
     */
    public final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * True from init until finishLoading runs; compareAndSet in init lets only one caller start
     * the load chain.
     */
    public final AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * Monitor that getPlayUrl waits on while loading and that finishLoading notifies.
     */
    public final Object loadLock = new Object();
    public TVCore tvCore;
    /**
     * Longest wait, in milliseconds, for the core to report a URL after start is called.
     */
    public long timeoutMs = 5000L;
    public String cdnUrl = "https://cdn.tvplugin.example/static/plugin/ec83bd0118490086621337228aff6a17.gz";
    public Context appContext;
    /**
     * Written by onPrepared on the core's callback thread and read by getPlayUrl after playLock
     * wakes it; reset to null at the start of each request.
     */
    public String playUrl;
    /**
     * Link of the latest getPlayUrl call; a later call overwrites it, which lets an earlier call
     * detect that it was superseded.
     */
    public String requestedLink;
    /**
     * Last link and URL pair stored after a finished request; both are cleared before a new link
     * is started and by stop.
     */
    public String cachedLink;
    public String cachedUrl;
    /**
     * Monitor for the URL wait, notified by onPrepared when a URL arrives and by stop to release
     * waiting callers early.
     */
    public final Object playLock = new Object();
    /**
     * Target path of the copied or downloaded library inside the app's files directory; set by
     * init.
     */
    public File soFile;
    public BroadcastReceiver stopReceiver = null;

    public final TVListener tvListener = new TVListener() {
        @Override
        public void onStart(String msg) {
            Utils.log("TVBusManager, onStart: " + msg);
        }

        @Override
        public void onPrepared(String msg) {
            Utils.log("TVBusManager, onPrepared: " + msg);
            try {
                // The message is JSON; only a non-empty hls field counts as a result, so other
                // messages leave the waiter asleep until its timeout.
                JSONObject jsonObject = new JSONObject(msg);
                String hls = jsonObject.optString("hls");

                if (!Utils.isEmpty(hls)) {
                    playUrl = hls;
                    synchronized (playLock) {
                        playLock.notifyAll();
                    }
                }
            } catch (Throwable t) {
            }
        }

        @Override
        public void onStop(String msg) {
            Utils.log("TVBusManager, onStop: " + msg);
        }

        @Override
        public void onQuit(String msg) {
            Utils.log("TVBusManager, onQuit: " + msg);
        }

        @Override
        public void onInited(String msg) {
            Utils.log("TVBusManager, onInited: " + msg);
            // Marks the core ready before releasing loadLock waiters, so a woken getPlayUrl finds
            // initialized true.
            initialized.set(true);
            finishLoading();
        }

        @Override
        public void onInfo(String msg) {
        }
    };

    /**
     * The manager owns a dedicated looper thread for the file copy or download, which keeps that
     * I/O off the main thread.
     */
    public TvBusManager() {
        HandlerThread ht = new HandlerThread("TVBusManager");
        ht.start();
        workerHandler = new WorkerHandler(this, ht.getLooper());
    }

    /**
     * Returns early if already initialised or if another caller started loading; otherwise it
     * records the context and target file and queues extraction on the worker thread.
     */
    public void init(Context context) {
        if (initialized.get() || !loading.compareAndSet(false, true)) {
            return;
        }
        appContext = context;
        soFile = new File(context.getFilesDir(), "libtvcore.so");
        workerHandler.sendEmptyMessage(ACTION_EXTRACT);
    }

    /**
     * Blocks the calling thread. Called on the main looper while loading, it would hold up
     * startInit's message until the 3-second wait ends.
     */
    public String getPlayUrl(String link) {
        requestedLink = link;
        playUrl = null;

        Utils.log("TVBusManager, start, link: " + requestedLink + ", " + Thread.currentThread().getName());

        if (!initialized.get()) {
            // Neither initialised nor loading means init was never called or loading already
            // failed, so null is returned.
            if (!loading.get()) {
                return playUrl;
            }
            try {
                synchronized (loadLock) {
                    if (loading.get()) {
                        // Waits at most 3 seconds for finishLoading; checking loading inside the
                        // lock avoids waiting when loading ended before this thread took the lock.
                        loadLock.wait(3000);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Loading can end without success after a failed copy, load or version check, or the
            // wait can time out; either way null goes back.
            if (!initialized.get()) {
                return playUrl;
            }
        }

        // Cache hit when the link matches the last finished request and its URL is non-empty:
        // asking for link A twice returns A's stored URL without restarting the core.
        if (requestedLink.equals(cachedLink) && !Utils.isEmpty(cachedUrl)) {
            playUrl = cachedUrl;
            Utils.log("TVBusManager, start, load cache url: " + playUrl);
            return playUrl;
        }

        cachedLink = null;
        cachedUrl = null;

        // onPrepared fills playUrl asynchronously; the null check under playLock skips the wait if
        // the URL has already arrived.
        tvCore.start(requestedLink);
        try {
            synchronized (playLock) {
                if (playUrl == null) {
                    playLock.wait(timeoutMs);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // If another call changed requestedLink in the meantime, the URL may belong to that newer
        // link. Example: call 1 asks for A, call 2 asks for B before A's URL comes, and call 1
        // sees B and returns null. A null URL after a timeout can be stored, but the cache check
        // ignores empty values.
        if (link.equals(requestedLink)) {
            cachedLink = requestedLink;
            cachedUrl = playUrl;
        } else {
            playUrl = null;
        }

        Utils.log("TVBusManager, start, load play url: " + playUrl);
        return playUrl;
    }

    /**
     * Runs ACTION_INIT on the main looper, where startInit loads the library and initialises the
     * core.
     */
    public final MainHandler mainHandler = new MainHandler(this);
    public final WorkerHandler workerHandler;
    /**
     * ACTION_EXTRACT is handled by the worker handler and ACTION_INIT by the main handler.
     */
    private static final int ACTION_INIT = 0;
    private static final int ACTION_EXTRACT = 1;

    public static class MainHandler extends Handler {
        public final WeakReference<TvBusManager> tvBusRef;

        public MainHandler(TvBusManager tvBusManager) {
            super(Looper.getMainLooper());
            tvBusRef = new WeakReference<>(tvBusManager);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                TvBusManager tvBus = tvBusRef.get();
                int action = msg.what;

                if (action == ACTION_INIT) {
                    TvBusManager.startInit(tvBus);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Tries loadLibrary first when checkHostVersion allows it, then falls back to the extracted or
     * downloaded file. Each failure path calls finishLoading to release waiters, while success
     * leaves loading set until onInited fires.
     */
    public static void startInit(TvBusManager tvBusManager) {
        Utils.log("TVBusManager, startInit: start load so: " + tvBusManager.soFile.getAbsolutePath());
        boolean isSuc = false;

        if (tvBusManager.checkHostVersion(tvBusManager.appContext)) {
            try {
                System.loadLibrary("tvcore");
                isSuc = true;
            } catch (Throwable t) {
            }
        }

        if (!isSuc) {
            try {
                System.load(tvBusManager.soFile.getAbsolutePath());
                isSuc = true;
            } catch (Throwable t) {
            }
        }

        if (!isSuc) {
            tvBusManager.finishLoading();
            Utils.log("TVBusManager, startInit: error: load so failed");
            return;
        }

        tvBusManager.tvCore = TVCore.getInstance();
        if (tvBusManager.tvCore == null) {
            tvBusManager.finishLoading();
            Utils.log("TVBusManager, startInit: error: TVCore is null");
            return;
        }

        int version = 0;
        try {
            // Takes the part before the first dot, so "700.1.2" gives 700; an unparsable string
            // leaves 0, which fails the check below.
            version = Integer.parseInt(tvBusManager.tvCore.getVersion().split("\\.")[0]);
        } catch (Throwable ignored) {
        }

        Utils.log("TVBusManager, startInit: version is " + version);
        // A too-old core has its version recorded in preferences, and loading ends without
        // initialized being set.
        if (version < 663) {
            tvBusManager.saveCoreVersion(tvBusManager.appContext, version);
            tvBusManager.finishLoading();
            Utils.log("TVBusManager, startInit: error: version is null or too old");
            return;
        }

        // Host package check; no host-specific action is taken
        try {
            String packageName = tvBusManager.appContext.getPackageName();
            if ("com.example.livehost".equals(packageName) || "com.example.livepartner".equals(packageName)) {
            }
            else if ("com.example.tvhost.beta".equals(packageName)) {
            }
            else if ("com.example.tvhost".equals(packageName)) {
            }
            else if ("com.example.channelhost".equals(packageName)) {
            }
            else if ("com.example.streamhost".equals(packageName)) {
            }
        } catch (Throwable ignored) {
        }

        // Passes "0" for disable_log, then attaches the listener and initialises the core;
        // initialized becomes true only when onInited arrives.
        tvBusManager.tvCore.setOption("disable_log", "0");
        tvBusManager.tvCore.setTVListener(tvBusManager.tvListener);
        TVCore.initCore(tvBusManager.appContext, tvBusManager.tvCore);

        tvBusManager.stopReceiver = tvBusManager.new StopReceiver();
        // The receiver is registered on the app context, so a stop broadcast calls stop.
        tvBusManager.appContext.registerReceiver(tvBusManager.stopReceiver, new IntentFilter("com.lansario.tv.stoptvbus"));
    }

    public static class WorkerHandler extends Handler {
        public final WeakReference<TvBusManager> tvBusRef;

        public WorkerHandler(TvBusManager tvBusManager, Looper looper) {
            super(looper);
            tvBusRef = new WeakReference<>(tvBusManager);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                TvBusManager tvBus = tvBusRef.get();
                int action = msg.what;

                if (action == ACTION_EXTRACT) {
                    TvBusManager.startExtract(tvBus);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Runs on the worker thread. Hosts that pass checkHostVersion copy the library from assets and
     * others download it. Either success posts ACTION_INIT to the main thread with no delay, and
     * any failure ends loading here.
     */
    public static void startExtract(TvBusManager tvBusManager) {
        boolean success = false;
        if (tvBusManager.checkHostVersion(tvBusManager.appContext)) {
            // 内置
            success = tvBusManager.extractBuiltIn(tvBusManager.appContext, tvBusManager.soFile);
            if (success) {
                Utils.log("TVBusManager, startExtract: success to extract built in");
                tvBusManager.sendDelayed(ACTION_INIT, 0L);
                return;
            }
            Utils.log("TVBusManager, startExtract: fail to extract built in");
        } else {
            // 下载
            success = tvBusManager.downloadSo(tvBusManager.appContext, tvBusManager.soFile);
            if (success) {
                Utils.log("TVBusManager, startExtract: success to download so");
                tvBusManager.sendDelayed(ACTION_INIT, 0L);
                return;
            }
            Utils.log("TVBusManager, startExtract: fail to download so");
        }

        tvBusManager.finishLoading();
    }

    /**
     * Copies the asset into a temporary cache file and then renames it onto the target, so the
     * target path only receives a finished copy. On success it records the asset's version; any
     * failure returns false.
     */
    private boolean extractBuiltIn(Context context, File soFile) {
        InputStream is = null;
        OutputStream os = null;
        File tmpFile = new File(context.getCacheDir(), "tvcore.tmp");
        // Removes a leftover temporary file from an earlier attempt before writing.
        if (tmpFile.exists()) {
            // noinspection ResultOfMethodCallIgnored
            tmpFile.delete();
        }
        try {
            is = context.getAssets().open("tvcore/tvcore.so");
            os = new FileOutputStream(tmpFile);
            byte bytes[] = new byte[4096];
            int len = 0;
            while ((len = is.read(bytes)) != -1) {
                os.write(bytes, 0, len);
            }

            if (!tmpFile.renameTo(soFile)) {
                return false;
            }

            int version = readAssetVersion(context);
            saveCoreVersion(context, version);
            return true;
        } catch (Throwable t) {
        } finally {
            Utils.close(is);
            Utils.close(os);
        }
        return false;
    }

    /**
     * Reads versionCode from the bundled version.json and returns 1 if the asset is missing or
     * malformed.
     */
    public final int readAssetVersion(Context context) {
        InputStream is = null;
        ByteArrayOutputStream os = null;
        int versionCode = 1;
        try {
            is = context.getAssets().open("tvcore/version.json");
            os = new ByteArrayOutputStream();

            byte bytes[] = new byte[4096];
            int len = 0;
            while ((len = is.read(bytes)) != -1) {
                os.write(bytes, 0, len);
            }

            JSONObject obj = new JSONObject(os.toString());
            versionCode = obj.getInt("versionCode");
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            Utils.close(is);
            Utils.close(os);
        }
        return versionCode;
    }

    /**
     * Makes up to three attempts to fetch the gzip-compressed library from cdnUrl, unpacking it
     * through a temporary file onto soFile. A 200 replaces the file and stores the response's ETag
     * and Last-Modified keyed by URL, while a 304 keeps the existing file. Either result records
     * core version 663 and returns true; any other status or exception moves on to the next
     * attempt.
     */
    public final boolean downloadSo(Context context, File soFile) {
        String url = cdnUrl;
        for (int i = 0; i < 3; i++) {
            HttpURLConnection connection = null;
            GZIPInputStream is = null;
            FileOutputStream os = null;
            int responseCode;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setReadTimeout(5000);
                connection.setConnectTimeout(5000);
                connection.setRequestProperty("Connection", "close");
                // Conditional headers are sent only when a library file already exists, because a
                // 304 must leave a usable file behind.
                if (soFile.exists()) {
                    // Conditional request using the cached response headers
                    String cached = context.getSharedPreferences("cdn_download_prefs", Context.MODE_PRIVATE).getString(url, "");
                    String eTag = null;
                    String lastModified;
                    try {
                        // A parse failure or a missing key drops the header that could not be
                        // read; with no stored entry the request goes out unconditional.
                        JSONObject obj = new JSONObject(cached);
                        eTag = obj.getString("ETag");
                        lastModified = obj.getString("Last-Modified");
                    } catch (Throwable t) {
                        t.printStackTrace();
                        lastModified = null;
                    }
                    if (!Utils.isEmpty(eTag)) {
                        connection.setRequestProperty("If-None-Match", eTag);
                    }
                    if (!Utils.isEmpty(lastModified)) {
                        connection.setRequestProperty("If-Modified-Since", lastModified);
                    }
                }
                responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    is = new GZIPInputStream(connection.getInputStream());
                    File tmpFile = new File(context.getCacheDir(), soFile.getName() + ".tmp");
                    os = new FileOutputStream(tmpFile);
                    byte bytes[] = new byte[4096];
                    int len = 0;
                    while ((len = is.read(bytes)) != -1) {
                        os.write(bytes, 0, len);
                    }
                    // Creates the target directory if it is absent, before the rename.
                    if (soFile.getParentFile() != null && !soFile.getParentFile().exists()) {
                        soFile.getParentFile().mkdirs();
                    }
                    if (!tmpFile.renameTo(soFile)) {
                        throw new IOException("rename failed: " + soFile);
                    }
                    // The validators are saved only after the rename succeeds, so the stored
                    // headers belong to a file that was actually replaced.
                    String eTag = connection.getHeaderField("ETag");
                    String lastModified = connection.getHeaderField("Last-Modified");
                    HashMap map = new HashMap<>();
                    map.put("ETag", eTag);
                    map.put("Last-Modified", lastModified);
                    context.getSharedPreferences("cdn_download_prefs", Context.MODE_PRIVATE).edit()
                            .putString(url, new JSONObject(map).toString()).apply();
                } else if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    Log.i("CdnDownload", "Cache hit");
                }
            } catch (Throwable t) {
                Log.e("CdnDownload", "", t);
                // Marks the attempt as failed so the loop tries again.
                responseCode = -1;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                Utils.close(is);
                Utils.close(os);
            }
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                saveCoreVersion(appContext, 663);
                return true;
            }
        }
        return false;
    }

    /**
     * Routes an action to the main-thread handler after the given delay in milliseconds.
     */
    public final void sendDelayed(int action, long delay) {
        if (mainHandler != null) {
            mainHandler.sendEmptyMessageDelayed(action, delay);
        }
    }

    /**
     * Clears loading before notifying under loadLock, so a thread that wakes or checks later sees
     * false and does not wait again.
     */
    public final void finishLoading() {
        Utils.log("TVBusManager, finishLoading: " + Thread.currentThread().getName());
        loading.set(false);
        synchronized (loadLock) {
            loadLock.notifyAll();
        }
    }

    public final void saveCoreVersion(Context context, int version) {
        context.getSharedPreferences("plugin_config", Context.MODE_PRIVATE)
                .edit().putInt("tvcore", version).apply();
    }

    /**
     * Wakes any getPlayUrl waiting on playLock, which then returns playUrl as it stands, then
     * clears the cache and stops the core. If the core never loaded, the stop call throws and is
     * caught.
     */
    public void stop() {
        Utils.log("TVBusManager, stop");
        synchronized (playLock) {
            playLock.notifyAll();
        }
        try {
            cachedLink = null;
            cachedUrl = null;
            tvCore.stop();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Returns true for any package outside the listed hosts, or when a listed host's versionCode
     * meets its minimum; a listed host at 300 with minimum 362 gives false, and a lookup failure
     * gives false. True makes startExtract copy the bundled asset and startInit try loadLibrary
     * first.
     */
    public final boolean checkHostVersion(Context context) {
        boolean isOk = false;
        try {
            String pkgName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(pkgName, 0);
            if ("com.example.livehost".equals(pkgName) || "com.example.livepartner".equals(pkgName)) {
                isOk = info.versionCode >= 362;
            } else if ("com.example.tvhost.beta".equals(pkgName)) {
                isOk = info.versionCode >= 174;
            } else if ("com.example.tvhost".equals(pkgName)) {
                isOk = info.versionCode >= 254;
            } else if ("com.example.channelhost".equals(pkgName)) {
                isOk = info.versionCode >= 71;
            } else if ("com.example.streamhost".equals(pkgName)) {
                isOk = info.versionCode >= 39;
            } else {
                isOk = true;
            }
        } catch (Throwable t) {
        }
        return isOk;
    }

    /**
     * Inner class so that onReceive can call the manager's stop directly.
     */
    public class StopReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utils.log("TVBusManager, sce will play, should stop tvbus");
            stop();
        }
    }
}
