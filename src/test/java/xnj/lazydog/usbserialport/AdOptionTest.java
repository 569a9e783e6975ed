/*
 * Checks AdOptionFetcher against a local HTTP server whose answer each test can change: a good
 * answer is cached and turns the splash ad on, while a bad one leaves the cached options in place.
 * The server counts the requests it has answered, which lets a test wait for a fetch that changes
 * nothing.
 */
package xnj.lazydog.usbserialport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import xnj.lazydog.usbserialport.AdOption.AdOptionFetcher;

@RunWith(RobolectricTestRunner.class)
public class AdOptionTest {
    static final String SPLASH_AD = "{\"splash_en\":true,\"appid\":\"1101\",\"splash_id\":\"2202\"}";
    HttpServer server;
    /**
     * Volatile because the server thread reads it after the test thread changes it.
     */
    volatile String answer = SPLASH_AD;
    final AtomicInteger served = new AtomicInteger();
    String url;

    @Before
    public void serveTheAdOptions() throws Exception {
        // Port 0 lets the system choose a free port; url is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = answer.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            // Counted only once the response is fully written and closed.
            served.incrementAndGet();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ad_options";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    AdOptionFetcher fetchTheSplashAd() throws InterruptedException {
        AdOptionFetcher fetcher = new AdOptionFetcher(RuntimeEnvironment.getApplication(), url);
        // Nothing is cached yet, so the fetcher starts from the defaults, where splash_en is
        // false.
        assertFalse(fetcher.options.splash_en);
        // Waits for the background fetch to replace the options with the served ones.
        Helpers.until(() -> fetcher.options.splash_en);
        return fetcher;
    }

    @Test
    public void fetchedOptionsShowTheSplashAdAtTheNextLaunch() throws Exception {
        fetchTheSplashAd();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // The splash is expected to ask for permissions with request code 1024 and to go on once
        // all are granted.
        assertEquals(1024, request.requestCode);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        splash.onRequestPermissionsResult(1024, request.requestedPermissions, granted);

        Helpers.until(() -> splash.splashAD != null);
        // The splash's fetcher holds the served ids, cached by the fetch before the launch.
        assertEquals("1101", splash.fetcher.options.appid);
        assertEquals("2202", splash.fetcher.options.splash_id);
        assertEquals(MainActivity.class.getName(), Helpers.startedBy(splash).getComponent().getClassName());
    }

    @Test
    public void aFailedFetchKeepsTheCachedOptions() throws Exception {
        fetchTheSplashAd();
        // Not JSON, so the next fetch fails to parse and neither caches nor replaces anything.
        answer = "not json";
        AdOptionFetcher fetcher = new AdOptionFetcher(RuntimeEnvironment.getApplication(), url);
        // The second request is this fetcher's; the extra sleep leaves time for its parse to fail.
        Helpers.until(() -> served.get() == 2);
        Thread.sleep(200);
        assertTrue(fetcher.options.splash_en);
        assertEquals("1101", fetcher.options.appid);
        // A fresh fetcher reads the cache in its constructor, so a non-null splash_id shows the
        // bad answer was not cached.
        assertNotNull(new AdOptionFetcher(RuntimeEnvironment.getApplication(), url).options.splash_id);
    }
}
