/*
 * Robolectric tests that drive MainActivity through its start-up update check, its fallbacks, its
 * JavaScript bridges, back handling and lifecycle. Each update test starts a local HTTP server
 * from UpdateServer and sets a system property to that server's manifest URL. Tests that don't
 * need an update point the app at an empty loopback port instead. runUntilLoaded then pumps the
 * main looper until the WebView has loaded something, and the assertions read the overlay texts,
 * the loaded URL and the files under the application's files dir. The server field and the
 * property are shared state that stopServer resets after every test.
 */
package com.ralrilin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowInsetsController;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The tests set this property to steer which manifest URL the activity fetches. Changing only
     * its host changes the outcome, as the cleartext case shows, so the app evidently reads it.
     */
    private static final String MANIFEST_URL_PROPERTY = "ralrilin.update.manifestUrl";
    /**
     * The trailing "?" is part of the exact URL the activity loads. An installed page is likewise
     * its file URI plus "?".
     */
    private static final String BUNDLED_PAGE = "file:///android_asset/www/index.html?";

    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Holds the most recent server only. A test that starts several stops each one itself before
     * starting the next.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        // Null when a test only called pointAt. Clearing the property keeps one test's URL from
        // leaking into the next.
        if (server != null) server.stop(0);
        System.clearProperty(MANIFEST_URL_PROPERTY);
    }

    /** Serves version and bundle from the update server stand-in, and points the app at it. */
    private void serve(String version, Path bundle) throws Exception {
        // Port 0 lets the OS pick a free port. The server builds its packageUrl from the port it
        // actually bound, always on 127.0.0.1.
        server = UpdateServer.start(version, bundle, 0);
        pointAt(server.getAddress().getPort());
    }

    private static void pointAt(int port) {
        System.setProperty(MANIFEST_URL_PROPERTY, "http://127.0.0.1:" + port + "/assets/www/app-version.json");
    }

    /** Lets a created activity run until its WebView loads a page. */
    private static MainActivity runUntilLoaded(ActivityController<MainActivity> controller) throws Exception {
        controller.start().resume().visible();
        WebView webView = controller.get().findViewById(R.id.webView);
        // Stops after at most 1000 rounds of 20 ms, about 20 s, and returns even if nothing
        // loaded. The sleep lets real time pass for work off the main thread, and idle runs
        // whatever that work posted to the main looper.
        for (int i = 0; i < 1000 && shadowOf(webView).getLastLoadedUrl() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller.get();
    }

    private static MainActivity launch() throws Exception {
        // Each call builds a new activity, but the application's files dir is shared within a
        // test. A second launch therefore sees what an earlier one installed.
        return runUntilLoaded(Robolectric.buildActivity(MainActivity.class).create());
    }

    private static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.updateStatus)).getText().toString();
    }

    private static String loadedUrl(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    private static File files() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    @Test
    public void launchShowsTheOverlayThenTheGamePageFullScreen() throws Exception {
        // With this version and the app's own assets, the test expects the bundled page rather
        // than a download.
        serve("9.0.21", Path.of("src/main/assets/www"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        View overlay = activity.findViewById(R.id.updateOverlay);
        // Right after create, before start, the overlay already shows the checking text.
        assertEquals("Verificando atualiza\u00e7\u00e3o...",
                status(activity));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(Color.BLACK, activity.getWindow().getStatusBarColor());
        assertEquals(Color.BLACK, activity.getWindow().getNavigationBarColor());
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                activity.getWindow().getInsetsController().getSystemBarsBehavior());

        long started = System.nanoTime();
        runUntilLoaded(controller);
        // Requires at least 3,000,000,000 ns (3 s) of wall time before the page loads. The polling
        // loop sleeps in real time, so this measures a real delay in showing the page.
        assertTrue(System.nanoTime() - started >= 3_000_000_000L);
        assertEquals(BUNDLED_PAGE, loadedUrl(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webView).getVisibility());
        WebSettings settings = ((WebView) activity.findViewById(R.id.webView)).getSettings();
        assertFalse(settings.getAllowFileAccessFromFileURLs() || settings.getAllowUniversalAccessFromFileURLs()
                || settings.getAllowContentAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        // Moving the looper clock 300 ms past the load is what makes the overlay disappear, so
        // hiding it is deferred rather than done at load time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void newerVersionIsDownloadedWithProgressAndInstalledThenKept() throws Exception {
        Path bundle = temp.newFolder("www").toPath();
        Files.writeString(bundle.resolve("index.html"), "<html>9.0.22</html>");
        // Seeded random bytes are the same on every run and barely compress. The package is
        // therefore about 64 KiB, large enough for the download to report in-between percentages.
        byte[] art = new byte[64 * 1024];
        new Random(1).nextBytes(art);
        Files.write(bundle.resolve("art.bin"), art);
        serve("9.0.22", bundle);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        List<String> percents = new ArrayList<>();
        TextView percent = controller.get().findViewById(R.id.updatePercent);
        // Attached before start, so every percent text set during the download is recorded.
        percent.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(android.text.Editable text) { percents.add(text.toString()); }
        });
        MainActivity activity = runUntilLoaded(controller);

        File www = new File(files(), "www");
        assertEquals("Atualiza\u00e7\u00e3o conclu\u00edda. Abrindo jogo...", status(activity));
        // The pattern matches 1% through 99% only, so 0% and 100% alone would not satisfy it.
        assertTrue(percents.stream().anyMatch(p -> p.matches("[1-9][0-9]?%")));
        assertEquals("<html>9.0.22</html>", Files.readString(new File(www, "index.html").toPath()));
        // The package held only index.html and art.bin. The app itself writes app-version.json
        // with the served version, and runtime-config.js as well.
        assertEquals("9.0.22", new JSONObject(Files.readString(new File(www, "app-version.json").toPath())).getString("version"));
        assertTrue(new File(www, "runtime-config.js").exists());
        assertEquals(new File(www, "index.html").toURI() + "?", loadedUrl(activity));

        // The server is still running with 9.0.22. The relaunch reports the installed version and
        // loads the installed page instead of downloading again.
        MainActivity again = launch();
        assertEquals("Jogo atualizado (9.0.22). Abrindo...", status(again));
        assertEquals(new File(www, "index.html").toURI() + "?", loadedUrl(again));
    }

    @Test
    public void invalidManifestBadPackageOrNoServerKeepInstalledPage() throws Exception {
        // An empty version yields a manifest with "version": "", which the activity reports as
        // invalid.
        serve("", Path.of("src/main/assets/www"));
        MainActivity invalid = launch();
        String invalidManifest = "Manifest de atualiza\u00e7\u00e3o inv\u00e1lido. Abrindo vers\u00e3o instalada...";
        assertEquals(invalidManifest, status(invalid));
        assertEquals(BUNDLED_PAGE, loadedUrl(invalid));
        server.stop(0);

        serve("9.0.22", Path.of("src/main/assets/www"));
        // this manifest names a cleartext package on another server (127.0.0.1, not localhost)
        System.setProperty(MANIFEST_URL_PROPERTY, "http://localhost:" + server.getAddress().getPort() + "/assets/www/app-version.json");
        MainActivity cleartext = launch();
        assertEquals(invalidManifest, status(cleartext));
        assertEquals(BUNDLED_PAGE, loadedUrl(cleartext));
        server.stop(0);

        // The second entry's name climbs out of whatever folder the package is extracted into. The
        // test expects the whole package refused and no file x left in the cache dir.
        File zip = temp.newFile("evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<html></html>".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("../x"));
            out.write("escaped".getBytes(StandardCharsets.UTF_8));
        }
        // A regular .zip file is served byte for byte, not re-zipped, so the hand-made entry names
        // reach the app unchanged.
        serve("9.0.22", zip.toPath());
        MainActivity refused = launch();
        String cannotUpdate = "N\u00e3o foi poss\u00edvel atualizar agora. Abrindo vers\u00e3o instalada...";
        assertEquals(cannotUpdate, status(refused));
        assertEquals(BUNDLED_PAGE, loadedUrl(refused));
        assertFalse(new File(refused.getCacheDir(), "x").exists());
        // The port is read before stopping, so pointAt targets a port where nothing listens. A
        // failed connection gives the same message as the refused package.
        int port = server.getAddress().getPort();
        server.stop(0);

        pointAt(port);
        MainActivity unreachable = launch();
        assertEquals(cannotUpdate, status(unreachable));
        assertEquals(BUNDLED_PAGE, loadedUrl(unreachable));
    }

    @Test
    public void storageBridgeKeepsSensitiveKeysInSecureStorage() throws Exception {
        // Port 1 on loopback has no server in these tests, so the activity takes its fallback path
        // and loads the bundled page.
        pointAt(1);
        MainActivity activity = launch();
        Object bridge = shadowOf((WebView) activity.findViewById(R.id.webView)).getJavascriptInterface("");
        Context app = RuntimeEnvironment.getApplication();

        // The reconnect token lands in the secure fallback preferences only. An ordinary key such
        // as volume goes to the plain preferences file.
        call(bridge, "setItem", "ralrilin_reconnect_token", "token");
        call(bridge, "setItem", "volume", "5");
        assertEquals("token", app.getSharedPreferences("ralrilin_secure_fallback", Context.MODE_PRIVATE)
                .getString("ralrilin_reconnect_token", null));
        assertFalse(app.getSharedPreferences("", Context.MODE_PRIVATE).contains("ralrilin_reconnect_token"));
        assertEquals("5", app.getSharedPreferences("", Context.MODE_PRIVATE).getString("volume", null));
        assertEquals("token", call(bridge, "getItem", "ralrilin_reconnect_token"));
        assertEquals("5", call(bridge, "getItem", "volume"));

        call(bridge, "removeItem", "ralrilin_reconnect_token");
        // Removed and never-set keys both read back as an empty string, not null.
        assertEquals("", call(bridge, "getItem", "ralrilin_reconnect_token"));
        assertEquals("", call(bridge, "getItem", "missing"));
    }

    /**
     * Finds a public method whose parameters are all String, one per argument. With no arguments
     * it finds a no-arg method such as getMetrics. setAccessible lets the call go through even if
     * the bridge's class is not public.
     */
    private static Object call(Object bridge, String method, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        java.lang.reflect.Method m = bridge.getClass().getMethod(method, types);
        m.setAccessible(true);
        return m.invoke(bridge, (Object[]) args);
    }

    @Test
    public void viewportBridgeGivesTheDisplayMetrics() throws Exception {
        pointAt(1);
        MainActivity activity = launch();
        Object viewport = shadowOf((WebView) activity.findViewById(R.id.webView)).getJavascriptInterface("RyvixViewport");
        // getMetrics returns a JSON string. Density is a double, so it is compared within 0.001.
        JSONObject metrics = new JSONObject((String) call(viewport, "getMetrics"));
        DisplayMetrics display = activity.getResources().getDisplayMetrics();
        assertEquals(display.widthPixels, metrics.getInt("widthPx"));
        assertEquals(display.heightPixels, metrics.getInt("heightPx"));
        assertEquals(display.density, metrics.getDouble("density"), 0.001);
        assertEquals(display.densityDpi, metrics.getInt("densityDpi"));
    }

    @Test
    public void backGoesBackInHistoryElseFinishes() throws Exception {
        pointAt(1);
        MainActivity activity = launch();
        WebView webView = activity.findViewById(R.id.webView);
        // The shadow's flag decides canGoBack. While it is true, back calls goBack once and does
        // not finish. Once it is false, back finishes the activity.
        shadowOf(webView).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifecycleIsSentToThePageAndDestroyRemovesBridges() throws Exception {
        pointAt(1);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        WebView webView = runUntilLoaded(controller).findViewById(R.id.webView);

        // The lifecycle script is posted, so idle has to run before the last evaluated JavaScript
        // can be checked. The WebView's own onPause is also expected.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.dispatchEvent(new CustomEvent('app_lifecycle', { detail: { state: 'background' } }))",
                shadowOf(webView).getLastEvaluatedJavascript());
        assertTrue(shadowOf(webView).wasOnPauseCalled());

        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.dispatchEvent(new CustomEvent('app_lifecycle', { detail: { state: 'foreground' } }))",
                shadowOf(webView).getLastEvaluatedJavascript());
        assertTrue(shadowOf(webView).wasOnResumeCalled());

        // After destroy, both bridge names are no longer registered and the WebView is destroyed.
        controller.pause().stop().destroy();
        assertNull(shadowOf(webView).getJavascriptInterface(""));
        assertNull(shadowOf(webView).getJavascriptInterface("RyvixViewport"));
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }
}
