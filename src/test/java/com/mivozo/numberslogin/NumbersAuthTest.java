/*
 * Robolectric tests for the Numbers sign-in flow. Each test starts from a NumbersAuth activity
 * that Init has configured and authenticate has sent a request from. The test then replies to that
 * request or broadcasts to NumbersReceiver. It checks what reached Unity through
 * UnityPlayer.messages and what reached the callback through results. The two messages from Init
 * and authenticate take the first two places in the static messages list, which the setup clears
 * first.
 */
package com.mivozo.numberslogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NumbersAuthTest {
    /**
     * Each callback call is recorded as a string, "ok " plus the token or "failure", so a test can
     * compare the whole sequence with one list.
     */
    private final List<String> results = new ArrayList<>();
    private final NumbersAuth.NumbersAuthCallback callback = new NumbersAuth.NumbersAuthCallback() {
        public void onAuthenticated(String accessToken) { results.add("ok " + accessToken); }
        public void onFailure() { results.add("failure"); }
    };
    private NumbersAuth activity;
    private Intent request;

    @Before
    public void signIn() {
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(NumbersAuth.class).setup().get();
        NumbersAuth.Init("id", "secret", "app://back", "profile", callback);
        NumbersAuth.authenticate(activity);
        // Peeking leaves the request queued, so the first test can still take it with
        // getNextStartedActivityForResult, while the others reuse the intent to address their
        // replies.
        request = shadowOf(activity).peekNextStartedActivityForResult().intent;
    }

    @Test
    public void initAndAuthenticateAskTheNumbersAppWithTheSettings() {
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(NumbersAuth.AUTH_REQ_CODE, sent.requestCode);
        assertEquals("com.imnumbers.numbers.xternal.auth", request.getAction());
        assertEquals("com.imnumbers.numbers", request.getPackage()); // no other app gets the secret
        assertEquals(Arrays.asList("id", "secret", "app://back", "profile"), Arrays.asList(
                request.getStringExtra("clientId"), request.getStringExtra("clientSecret"),
                request.getStringExtra("redirectUrl"), request.getStringExtra("scope")));
        assertEquals(Arrays.asList("Numbers.setAccessToken Init", "Numbers.setAccessToken authenticate"),
                UnityPlayer.messages);
    }

    @Test
    public void aTokenInTheAnswerGoesToUnityAndTheCallback() {
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("accessToken", "tok"));
        // Index 2 skips the two messages that Init and authenticate left in the setup.
        assertEquals("Numbers.setAccessToken tok", UnityPlayer.messages.get(2));
        assertEquals(Arrays.asList("ok tok"), results);
    }

    @Test
    public void aCancelledOrEmptyAnswerFailsAndAnotherRequestIsNotItsOwn() {
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("other", "x"));
        // A result under request code 1 is expected to be left unhandled, even with a token, and
        // to add nothing to results or messages.
        assertFalse(activity.handleOnActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("accessToken", "t")));
        assertEquals(Arrays.asList("failure", "failure"), results);
        // Two messages means neither failed answer sent anything to Unity beyond the setup's.
        assertEquals(2, UnityPlayer.messages.size());
    }

    @Test
    public void theNumbersAppsBroadcastSendsItsTokenToUnity() {
        activity.sendBroadcast(new Intent(activity, NumbersReceiver.class).putExtra("accessToken", "fromApp"));
        activity.sendBroadcast(new Intent(activity, NumbersReceiver.class));
        // Broadcasts are delivered on the main looper, so it must run before the receiver's
        // effects can be checked.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("Numbers.setAccessToken fromApp"), UnityPlayer.messages.subList(2, 3));
        // A size of three shows that the broadcast without a token sent nothing.
        assertEquals(3, UnityPlayer.messages.size());
    }
}
