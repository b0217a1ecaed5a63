package com.example.lakutoto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app in Robolectric as the launcher does and prints what the screen shows:
 * mvn -q test -Dtest=SplashLauncher -DappScriptUrl=http://127.0.0.1:PORT/exec
 */
@RunWith(RobolectricTestRunner.class)
public class SplashLauncher {
    /** Starts the launcher's activity and runs it to the end. */
    static Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The manifest's launch intent decides which activity starts, just as on a device, rather
        // than naming SplashActivity here.
        Intent launcherIntent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcherActivity =
                Class.forName(launcherIntent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcherActivity, launcherIntent).setup().get();
        // Advances the paused main-looper clock by 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        awaitFetch();
        return splash;
    }

    /** Waits for the fetch, which runs on its own thread, to post its result, then runs the clock. */
    static void awaitFetch() throws InterruptedException {
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        // Polls in real time, for up to 10 s, until the fetch thread posts to the main looper. If
        // it never posts, this goes on anyway, so a stuck fetch shows up as a failed assertion
        // rather than a hang.
        for (long deadline = System.currentTimeMillis() + 10_000;
                mainLooper.isIdle() && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(10);
        }
        // Runs the posted result and anything it schedules within 10 s of looper time.
        mainLooper.idleFor(Duration.ofSeconds(10));
    }

    /** Opens the activity that the splash started, as Android would, or null if it started none. */
    static Activity next(Activity splash) {
        // Taking the intent removes it, so a second call for the same splash gives null.
        Intent started = shadowOf(splash).getNextStartedActivity();
        return started == null ? null
                : Robolectric.buildActivity(MainActivity.class, started).setup().get();
    }

    @Test
    public void run() throws Exception {
        Activity splash = launch();
        Activity main = next(splash);
        TextView error = splash.findViewById(R.id.errorTextView);
        ProgressBar bar = splash.findViewById(R.id.splashProgressBar);
        System.out.println(main == null ? error.getText() : "Bar " + bar.getProgress()
                + "; MainActivity loads " + shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
