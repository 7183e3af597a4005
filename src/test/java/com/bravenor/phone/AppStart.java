/*
 * Goes through the package manager to find the launch intent, so it starts whichever activity the
 * manifest declares as the launcher, without naming a class. After the wait, print walks the decor
 * view tree and shows only visible text views and progress bars.
 */
package com.bravenor.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: launches the app's launcher activity the way Android does, lets it run for
 * up to 15 s, and prints what the screen shows and which activity it started. Run with
 * {@code mvn -q test -Dtest=AppStart}; {@code -Dstart.action=com.bravenor.phone.FULL_ART} launches
 * with the full download requested.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // start.action replaces the intent's action; without the property, the launch intent keeps
        // its own action.
        launch.setAction(System.getProperty("start.action", launch.getAction()));
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        // Up to 150 rounds of 100 ms. Sleeping gives worker threads real time to run, and idleFor
        // moves the looper clock ahead so that delayed posts, such as the start 6 s after a
        // download error, also fire. The loop stops as soon as an activity start is recorded.
        for (int i = 0; i < 150 && shadowOf(screen).peekNextStartedActivity() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        System.out.println("screen: " + launcher.getName());
        print(screen.getWindow().getDecorView());
        Intent started = shadowOf(screen).getNextStartedActivity();
        System.out.println("started: " + (started == null ? "nothing" : started.getComponent().getClassName()));
    }

    private static void print(View view) {
        // A hidden view is skipped together with its children, so GONE buttons are left out of the
        // output.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews, so they print here under their own simple name, such as Button.
        if (view instanceof TextView text) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + text.getText());
        } else if (view instanceof ProgressBar bar) {
            System.out.println("  ProgressBar: " + (bar.isIndeterminate() ? "busy" : bar.getProgress() + "/" + bar.getMax()));
        } else if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
