package app.tvbus;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The TV-player app's part, under Robolectric: resolves each link given on the command line through the
 * plug-in on a worker thread while this thread runs the main looper, then sends the stop broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    public static void main(String[] args) {
        System.setProperty("host.links", String.join(" ", args));
        Result result = JUnitCore.runClasses(HostExample.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        ExecutorService worker = Executors.newSingleThreadExecutor();
        for (String link : System.getProperty("host.links").split(" ")) {
            Future<String> url = worker.submit(() -> new LinkDecoder().decodeLink(context, link));
            while (!url.isDone()) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(5);
            }
            System.out.println(link + " -> " + url.get());
        }
        context.sendBroadcast(new Intent("com.lansario.tv.stoptvbus"));
        ShadowLooper.idleMainLooper();
    }
}
