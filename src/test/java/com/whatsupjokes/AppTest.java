package com.whatsupjokes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import backend.Backend;

import com.whatsupjoke.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the app under Robolectric against the backend stand-in, which starts afresh for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Lets the main looper and the app's background work run until done holds. */
    public static void waitFor(BooleanSupplier done) {
        // Gives up after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // Runs main-looper messages due within 20 ms of simulated time. The real sleep lets
            // background threads, such as network calls, make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static void logIn() {
        // commit, not apply, so the id is stored before the activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("PREF_MAIN", Context.MODE_PRIVATE).edit().putString("user_id", "1").commit();
    }

    protected static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The parameters of the n-th request that reached the backend, once it has come. */
    protected Map<String, String> request(int n) {
        // n counts from 1.
        waitFor(() -> backend.requests.size() >= n);
        return backend.requests.get(n - 1);
    }

    protected static RecyclerView feed(Activity activity) {
        return activity.findViewById(R.id.rv_home);
    }

    /** The titles of the feed's rows on the screen. */
    public static List<String> rows(Activity activity) {
        RecyclerView rv = feed(activity);
        List<String> titles = new ArrayList<>();
        // Only attached children are counted, that is, rows laid out on screen, not every item in
        // the adapter.
        for (int i = 0; i < rv.getChildCount(); i++) {
            titles.add(((TextView) rv.getChildAt(i).findViewById(R.id.tv_row_title)).getText().toString());
        }
        return titles;
    }

    /** Waits for the screen to show these rows first. */
    protected static void assertRows(Activity activity, String... titles) {
        List<String> expected = Arrays.asList(titles);
        try {
            // Only a prefix has to match, so extra rows below the expected titles are allowed.
            waitFor(() -> rows(activity).size() >= titles.length && rows(activity).subList(0, titles.length).equals(expected));
        } catch (AssertionError e) {
            // On timeout, this repeats the check so the failure shows the expected and the actual
            // rows.
            assertEquals(expected, rows(activity));
        }
    }
}
