/*
 * Tests GoogleSignIn.start, whose future completes with "token:" plus an ID token or "error:" plus
 * a code. The nested Answer shadow of CredentialManager lets a test choose what getCredential
 * reports: a set credential or exception goes to the receiver through the caller's executor, and
 * with nothing set the inherited shadow answers. signIn sets that answer, starts a request, idles
 * the main looper and reads the future without blocking, so "pending" would mean it never
 * completed. Answer.next is static and is cleared after each test.
 */
package ru.ralmetia.aishrebuild.auth;

import static android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL;
import static android.credentials.GetCredentialException.TYPE_UNKNOWN;
import static android.credentials.GetCredentialException.TYPE_USER_CANCELED;
import static com.google.android.libraries.identity.googleid.GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.OutcomeReceiver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.Base64;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import ru.ralmetia.aishrebuild.stubs.ShadowCredentialManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GoogleSignInTest.Answer.class)
public class GoogleSignInTest {
    /**
     * Used as the client id and checked as the token's "aud" claim.
     */
    private static final String CLIENT = "1234-abc.apps.googleusercontent.com";

    /** The stand-in, unless a test sets another answer: a framework Credential or GetCredentialException. */
    @Implements(CredentialManager.class)
    public static class Answer extends ShadowCredentialManager {
        /**
         * Static so the shadow instance Robolectric creates sees what the test set; reset() clears
         * it so one test's answer never reaches the next.
         */
        static Object next;

        @Implementation
        @Override
        protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal signal,
                Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> receiver) {
            Object answer = next;
            // With no answer set, the inherited shadow answers; the first test shows its token
            // carries the request's nonce and client id.
            if (answer == null) super.getCredential(context, request, signal, executor, receiver);
            else executor.execute(() -> {
                if (answer instanceof GetCredentialException e) receiver.onError(e);
                else receiver.onResult(new GetCredentialResponse((Credential) answer));
            });
        }
    }

    /**
     * A fully set-up activity is the context the sign-in request runs from.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void reset() {
        Answer.next = null;
    }

    private String signIn(String client, String nonce, Object answer) throws Exception {
        Answer.next = answer;
        CompletableFuture<String> future = GoogleSignIn.start(activity, client, nonce, new CancellationSignal());
        shadowOf(Looper.getMainLooper()).idle();
        // getNow returns "pending" instead of blocking when the future is not done after idling.
        return future.getNow("pending");
    }

    /**
     * Strips the "token:" prefix and base64url-decodes the middle part of the dot-separated token
     * into JSON; for "token:h.p.s" only "p" is decoded. The assertion message shows the whole
     * result if the prefix is missing.
     */
    private static JSONObject claims(String result) throws Exception {
        assertTrue(result, result.startsWith("token:"));
        String token = result.substring("token:".length());
        return new JSONObject(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1])));
    }

    @Test
    public void signInGivesATokenForTheRequestsClientAndNonce() throws Exception {
        JSONObject first = claims(signIn(CLIENT, "n0nce-1", null));
        assertEquals("n0nce-1", first.getString("nonce"));
        assertEquals(CLIENT, first.getString("aud"));
        // A second request with a new nonce gets a token carrying that nonce.
        assertEquals("n0nce-2", claims(signIn(CLIENT, "n0nce-2", null)).getString("nonce"));
    }

    @Test
    public void onlyAGoogleIdTokenCredentialIsAccepted() throws Exception {
        // A credential of another type is rejected, and so is the right type with an empty bundle
        // that holds no token data.
        assertEquals("error:invalid", signIn(CLIENT, "n", new Credential("other.type", new Bundle())));
        assertEquals("error:invalid", signIn(CLIENT, "n", new Credential(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, new Bundle())));
    }

    @Test
    public void failuresMapToTheirCodes() throws Exception {
        // With the credential service unavailable the result is "error:unavailable"; availability
        // is restored before the next calls need it.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        assertEquals("error:unavailable", signIn(CLIENT, "n", null));
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, true);
        // Each exception type maps to its own code; any other type becomes "error:failed".
        assertEquals("error:cancelled", signIn(CLIENT, "n", new GetCredentialException(TYPE_USER_CANCELED, "x")));
        assertEquals("error:no_account", signIn(CLIENT, "n", new GetCredentialException(TYPE_NO_CREDENTIAL, "x")));
        assertEquals("error:failed", signIn(CLIENT, "n", new GetCredentialException(TYPE_UNKNOWN, "x")));
        assertEquals("error:failed", signIn("", "n", null)); // the option refuses an empty client id
    }

    @Test
    public void cancellingBeforeOrDuringTheRequestCancelsTheFuture() {
        // Cancelled before start() is called.
        CancellationSignal before = new CancellationSignal();
        before.cancel();
        CompletableFuture<String> early = GoogleSignIn.start(activity, CLIENT, "n", before);
        CancellationSignal during = new CancellationSignal();
        CompletableFuture<String> late = GoogleSignIn.start(activity, CLIENT, "n", during);
        // Cancelled after start() but before the main looper has run the request.
        during.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Both futures end cancelled, so get() throws CancellationException rather than returning
        // an error string.
        assertThrows(CancellationException.class, early::get);
        assertThrows(CancellationException.class, late::get);
    }
}
