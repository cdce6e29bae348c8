package com.caldeno.user;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.caldeno.user.tasks.GetTokenTask;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

import host.Device;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test helpers: every test starts with the stub server (stubs/server) running and back at its seed, and
 * {@link #run} runs an AsyncTask to its callback.
 */
public abstract class TestSupport {

    /**
     * Each wait round moves the main looper's clock on by a frame: messages held behind a redraw (and ButterKnife's
     * click re-enable) only run once the clock moves.
     */
    private static final Duration FRAME = Duration.ofMillis(20);

    @Before
    public void startStubServer() throws Exception {
        Device.installProviders();
        StubServer.ensureStarted();
        resetStubServer();
    }

    /** Puts the stub server's state back to its seed (the server outlives a test). */
    public static void resetStubServer() throws IOException {
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://api.tabservice.example/stub/reset").openConnection();
        c.setRequestMethod("POST");
        if (c.getResponseCode() != 200) {
            throw new IOException("stub reset answered " + c.getResponseCode());
        }
        c.disconnect();
    }

    /** Idles the main looper (where task callbacks and Retrofit answers land) until the condition holds; at most 10 s. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 10 s");
            }
            shadowOf(Looper.getMainLooper()).idleFor(FRAME);
            Thread.sleep(10);
        }
    }

    /** The title a screen shows in its action bar (BaseActivity's title view). */
    public static String title(Activity screen) {
        return ((TextView) screen.findViewById(R.id.actionbar_textview)).getText().toString();
    }

    /** Signs in through the app's own GetTokenTask and stores the token where MainActivity stores it. */
    public static String signIn(String email, String password) throws Exception {
        String body = run(done -> {
            GetTokenTask task = new GetTokenTask();
            task.getTokenInterface = done::accept;
            task.execute(email, password, "");
        });
        String token = new JSONObject(body).getJSONObject("token").getString("key");
        new PreferenceUtilities().writeToken(RuntimeEnvironment.getApplication(), token);
        return token;
    }

    /** The seeded user (stubs/server/seed.json). */
    public static String signInAda() throws Exception {
        return signIn("ada@example.com", "password123");
    }

    /**
     * Calls start with the callback to hand a task (start sets it as the task's interface and executes the task),
     * then idles the main looper, where onPostExecute lands, until the callback fired; at most 10 s.
     */
    public static String run(Consumer<Consumer<String>> start) throws InterruptedException {
        AtomicReference<String> result = new AtomicReference<>();
        AtomicBoolean done = new AtomicBoolean();
        start.accept(value -> {
            result.set(value);
            done.set(true);
        });
        long end = System.currentTimeMillis() + 10_000;
        while (!done.get()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the task's callback did not fire within 10 s");
            }
            shadowOf(Looper.getMainLooper()).idleFor(FRAME);
            Thread.sleep(10);
        }
        return result.get();
    }
}
