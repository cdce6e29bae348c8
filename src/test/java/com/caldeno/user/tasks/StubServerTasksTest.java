package com.caldeno.user.tasks;

import com.caldeno.user.TestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The first commit's tasks against the stub server: sign up, sign in, read the profile, a wrong password. */
@RunWith(RobolectricTestRunner.class)
public class StubServerTasksTest extends TestSupport {

    @Test
    public void signUpThenSignIn() throws Exception {
        String created = run(done -> {
            CreateUserTask task = new CreateUserTask();
            task.createUserInterface = done::accept;
            task.execute("grace@example.com", "password123", "Grace", "Hopper");
        });
        assertEquals("grace@example.com", new JSONObject(created).getJSONObject("user").getString("email"));

        String token = run(done -> {
            GetTokenTask task = new GetTokenTask();
            task.getTokenInterface = done::accept;
            task.execute("grace@example.com", "password123", "");
        });
        String key = new JSONObject(token).getJSONObject("token").getString("key");
        assertFalse(key.isEmpty());

        String user = run(done -> {
            GetUserTask task = new GetUserTask();
            task.getUserInterface = done::accept;
            task.execute(key);
        });
        assertEquals("Hopper", new JSONObject(user).getJSONObject("user").getString("last_name"));
    }

    @Test
    public void wrongPasswordReturnsTheErrorBody() throws Exception {
        String body = run(done -> {
            GetTokenTask task = new GetTokenTask();
            task.getTokenInterface = done::accept;
            task.execute("ada@example.com", "not-the-password", "");
        });
        assertEquals("Invalid email or password",
                new JSONObject(body).getJSONArray("errors").getJSONObject(0).getString("message"));
    }
}
