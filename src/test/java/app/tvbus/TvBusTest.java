/*
 * Exercises the link decoder and the engine manager under Robolectric, making each plug-in call on
 * a worker thread while the test thread pumps the main looper. Helpers fake a host package with a
 * chosen version code and read back the saved engine version and log counts. The engine
 * singleton's version field is shared by all tests, so a test that changes it restores it
 * afterwards. One test serves the engine from a local web server to cover downloading, cached
 * revalidation and a server that is down.
 */
package app.tvbus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.Base64;

import com.zalmemex.engine.TVCore;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TvBusTest {
    /**
     * Robolectric's application context; host wrappers delegate preferences to it, so values
     * written through a wrapper are read back here.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Calls the plug-in on a worker thread, as the host does, while this thread runs the main looper. */
    private static <T> T onWorker(Callable<T> call) throws Exception {
        // Under Robolectric, main-looper tasks run only when a test idles the looper, so this loop
        // keeps pumping it until the worker's future is done; the 5 ms sleep keeps the poll from
        // spinning.
        Future<T> result = Executors.newSingleThreadExecutor().submit(call);
        while (!result.isDone()) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        // A failure inside the call is rethrown here wrapped in ExecutionException.
        return result.get();
    }

    private static long logged(String tag, String start) {
        // Counts are cumulative within a test, so later assertions expect a running total, such as
        // 2 onStart lines after a second link.
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.startsWith(start)).count();
    }

    private Context host(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        // The shadow package manager then reports this version code for the package, and the
        // wrapper makes the code under test see that package as its own; all other calls still go
        // to the application context.
        shadowOf(context.getPackageManager()).installPackage(info);
        return new ContextWrapper(context) {
            @Override
            public String getPackageName() {
                return packageName;
            }
        };
    }

    private int savedCoreVersion() {
        // -1 means no engine version has been saved yet.
        return context.getSharedPreferences("plugin_config", Context.MODE_PRIVATE).getInt("tvcore", -1);
    }

    @Test
    public void decodeLinkResolvesThroughTheEngineAndCachesTheLastLink() throws Exception {
        LinkDecoder decoder = new LinkDecoder();
        // A plug-in link is the prefix tvplugin: followed by the channel link in Base64 without
        // line breaks.
        String one = "tvplugin:" + Base64.encodeToString("tvbus://channel-one".getBytes(), Base64.NO_WRAP);
        String two = "tvplugin:" + Base64.encodeToString("tvbus://channel-two".getBytes(), Base64.NO_WRAP);

        String first = onWorker(() -> decoder.decodeLink(context, one));
        assertTrue(first, first.startsWith("http://127.0.0.1:") && first.contains("channel-one"));
        // Repeating the link returns the same address while onStart stays at 1, so the result for
        // the last link is reused.
        assertEquals(first, onWorker(() -> decoder.decodeLink(context, one)));
        assertEquals(1, logged("TVBus", "TVBusManager, onStart"));

        // A different link starts the engine again, raising the onStart count to 2.
        String second = onWorker(() -> decoder.decodeLink(context, two));
        assertTrue(second, second.contains("channel-two"));
        assertEquals(2, logged("TVBus", "TVBusManager, onStart"));

        // A link with no colon, or with a one-character payload that can never be valid Base64,
        // yields an empty string; these calls run on the test thread without pumping the looper.
        assertEquals("", decoder.decodeLink(context, "tvplugin"));
        assertEquals("", decoder.decodeLink(context, "tvplugin:A"));
    }

    @Test
    public void loadsTheEngineFromTheBuiltInAsset() throws Exception {
        TvBusManager manager = new TvBusManager();
        manager.init(context);

        // With the application's own package, the engine comes from the tvcore/tvcore.so asset,
        // copied byte for byte to soFile.
        assertTrue(onWorker(() -> manager.getPlayUrl("tvbus://channel-asset")).contains("channel-asset"));
        assertTrue(manager.initialized.get());
        assertArrayEquals(context.getAssets().open("tvcore/tvcore.so").readAllBytes(),
                Files.readAllBytes(manager.soFile.toPath()));
        // 670 is the integer part of the engine's version string 670.0.0.
        assertEquals(670, savedCoreVersion());
    }

    @Test
    public void anEngineOlderThan663IsNotUsed() throws Exception {
        // The engine is a singleton, so every manager sees this version until the finally block
        // restores it.
        TVCore.getInstance().version = "662.9";
        try {
            TvBusManager manager = new TvBusManager();
            manager.init(context);

            // An engine reporting 662.9 gives no address and leaves the manager uninitialised, yet
            // its integer part 662 is still saved.
            assertNull(onWorker(() -> manager.getPlayUrl("tvbus://channel-old")));
            assertFalse(manager.initialized.get());
            assertEquals(662, savedCoreVersion());
        } finally {
            TVCore.getInstance().version = "670.0.0";
        }
    }

    @Test
    public void downloadsTheEngineForAnOldListedHost() throws Exception {
        // Port 0 lets the system pick a free port; the handler serves files under target/cdn and
        // sends ETags, which the test expects to be cached.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ResourceHandler cdn = new ResourceHandler();
        cdn.setBaseResourceAsString("target/cdn");
        cdn.setEtags(true);
        server.setHandler(cdn);
        server.start();
        // Version code 253 is one below this package's minimum in checkHostVersion, the case in
        // which the engine is expected to come from cdnUrl.
        Context host = host("com.example.tvhost", 253);
        String url = server.getURI().resolve("/tvcore.so.gz").toString();

        TvBusManager manager = new TvBusManager();
        manager.cdnUrl = url;
        manager.init(host);
        assertTrue(onWorker(() -> manager.getPlayUrl("tvbus://channel-cdn")).contains("channel-cdn"));
        // The file fetched from the server must end up identical to the bundled asset.
        assertArrayEquals(context.getAssets().open("tvcore/tvcore.so").readAllBytes(),
                Files.readAllBytes(manager.soFile.toPath()));
        // Response validators are kept as JSON in cdn_download_prefs, keyed by the download URL.
        JSONObject cached = new JSONObject(
                context.getSharedPreferences("cdn_download_prefs", Context.MODE_PRIVATE).getString(url, "{}"));
        assertFalse(cached.optString("ETag").isEmpty());
        assertFalse(cached.optString("Last-Modified").isEmpty());
        assertEquals(663, savedCoreVersion());

        // A fresh manager against the same server logs exactly one Cache hit, so the earlier
        // download is reused.
        TvBusManager again = new TvBusManager();
        again.cdnUrl = url;
        again.init(host);
        assertTrue(onWorker(() -> again.getPlayUrl("tvbus://channel-cdn")).contains("channel-cdn"));
        assertEquals(1, logged("CdnDownload", "Cache hit"));

        // With the server stopped, a new manager gets no address and stays uninitialised.
        server.stop();
        TvBusManager down = new TvBusManager();
        down.cdnUrl = url;
        down.init(host);
        assertNull(onWorker(() -> down.getPlayUrl("tvbus://channel-cdn")));
        assertFalse(down.initialized.get());
    }

    @Test
    public void checkHostVersionHoldsListedHostsToTheirMinimum() {
        String[] hosts = {"com.example.livehost", "com.example.livepartner", "com.example.tvhost.beta",
                "com.example.tvhost", "com.example.channelhost", "com.example.streamhost"};
        // Each listed host is rejected one below its minimum and accepted at it; a package not in
        // the list passes even at version 1.
        int[] minimums = {362, 362, 174, 254, 71, 39};
        for (int i = 0; i < hosts.length; i++) {
            assertFalse(hosts[i], TvBusManager.INSTANCE.checkHostVersion(host(hosts[i], minimums[i] - 1)));
            assertTrue(hosts[i], TvBusManager.INSTANCE.checkHostVersion(host(hosts[i], minimums[i])));
        }
        assertTrue(TvBusManager.INSTANCE.checkHostVersion(host("com.example.otherhost", 1)));
    }

    @Test
    public void stopBroadcastStopsTheEngineAndDropsTheCache() throws Exception {
        TvBusManager manager = new TvBusManager();
        manager.init(context);
        String url = onWorker(() -> manager.getPlayUrl("tvbus://channel-stop"));

        // Robolectric delivers the broadcast to registered receivers only once the main looper is
        // idled.
        context.sendBroadcast(new Intent("com.lansario.tv.stoptvbus"));
        ShadowLooper.idleMainLooper();
        assertEquals(1, logged("TVBus", "TVBusManager, onStop"));

        // The same link gives the same address after the stop but logs a second onStart, so the
        // stop also dropped the cached result.
        assertEquals(url, onWorker(() -> manager.getPlayUrl("tvbus://channel-stop")));
        assertEquals(2, logged("TVBus", "TVBusManager, onStart"));
    }
}
