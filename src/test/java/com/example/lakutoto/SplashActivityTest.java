/*
 * Runs the app's launcher activity in Robolectric against AppScriptStub, a local HTTP server that
 * serves CSV files in a temporary folder as sheets. Before each test the server starts and the
 * system property appScriptUrl is pointed at its /exec path; after each test both are undone. Each
 * test shapes what the server answers, then launches through SplashLauncher and checks either the
 * URL loaded by the started MainActivity or the error text left on the splash screen.
 */
package com.example.lakutoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.AppScriptStub;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Rule public TemporaryFolder sheets = new TemporaryFolder();
    private HttpServer appScript;

    @Before
    public void startAppScript() throws Exception {
        // Port 0 takes a free port, and the sheets folder starts empty, so a sheet exists only if
        // the test writes one.
        appScript = AppScriptStub.start(0, sheets.getRoot().toPath());
        useAppScript("/exec");
    }

    @After
    public void stopAppScript() {
        appScript.stop(0);
        // Clearing the property keeps a later test class from reaching this test's stopped server.
        System.clearProperty("appScriptUrl");
    }

    private void useAppScript(String path) {
        System.setProperty("appScriptUrl", "http://127.0.0.1:" + appScript.getAddress().getPort() + path);
    }

    /**
     * Only the prefix is compared, because network and parse errors append the exception's own
     * message; the progress bar must also be hidden.
     */
    private static void assertErrorStartsWith(String text, Activity splash) {
        TextView error = splash.findViewById(R.id.errorTextView);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(error.getText().toString(), error.getText().toString().startsWith(text));
        assertEquals(View.GONE, splash.findViewById(R.id.splashProgressBar).getVisibility());
    }

    @Test
    public void linkInA5OpensMainActivityWithIt() throws Exception {
        // Lines a to d fill rows 1 to 4, so the link is cell A5, and the extra field B5 shows that
        // only column A is returned.
        Files.writeString(sheets.newFile("Data Link APK.csv").toPath(), "a\nb\nc\nd\nhttps://lakutoto.test/home,B5\n");

        Activity splash = SplashLauncher.launch();

        assertEquals(100, ((ProgressBar) splash.findViewById(R.id.splashProgressBar)).getProgress());
        assertTrue(splash.isFinishing());
        Activity main = SplashLauncher.next(splash);
        WebView webView = main.findViewById(R.id.webView);
        assertEquals("https://lakutoto.test/home", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(shadowOf(webView).getWebViewClient());
    }

    @Test
    public void splashLeftWhileFetchingOpensNothing() throws Exception {
        Files.writeString(sheets.newFile("Data Link APK.csv").toPath(), "a\nb\nc\nd\nhttps://lakutoto.test/home\n");
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Half a second lets the splash start its fetch, and destroying it before the answer is
        // posted must leave no activity started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        splash.destroy();
        SplashLauncher.awaitFetch();
        assertNull(SplashLauncher.next(splash.get()));
    }

    @Test
    public void missingSheetShowsTheAppScriptsReason() throws Exception {
        // No CSV is written, so the stub answers with its own error text, which is shown after
        // "Error: ".
        assertErrorStartsWith("Error: Sheet not found: Data Link APK", SplashLauncher.launch());
    }

    @Test
    public void httpErrorShowsItsCode() throws Exception {
        // The stub serves only /exec, so this path gets a 404 status.
        useAppScript("/macros/s/other/exec");
        assertErrorStartsWith("Error: Gagal mengambil data dari server. Kode: 404", SplashLauncher.launch());
    }

    @Test
    public void closedPortShowsANetworkError() throws Exception {
        // The property still names the stopped server's port, so the connection itself fails.
        appScript.stop(0);
        assertErrorStartsWith("Error: Terjadi kesalahan jaringan: ", SplashLauncher.launch());
    }

    @Test
    public void answerWithoutUrlOrJsonIsAnError() throws Exception {
        // Each pass replaces the root handler: "{}" is valid JSON with no url, while "<html>" is
        // not JSON at all.
        for (String[] answerAndError : new String[][] {
                {"{}", "Error: Respons tidak valid dari App Script."},
                {"<html>", "Error: Gagal memparsing respons JSON: "}}) {
            appScript.removeContext("/");
            appScript.createContext("/", exchange -> {
                // The length counts characters, which equals the byte count here because both
                // answers are ASCII.
                exchange.sendResponseHeaders(200, answerAndError[0].length());
                exchange.getResponseBody().write(answerAndError[0].getBytes());
                exchange.close();
            });
            assertErrorStartsWith(answerAndError[1], SplashLauncher.launch());
        }
    }
}
