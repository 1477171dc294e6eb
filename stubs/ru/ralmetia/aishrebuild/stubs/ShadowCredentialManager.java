// Stands in for the system credential service behind android.credentials.CredentialManager: a Sign in
// with Google request gets one account and an unsigned ID token for the request's client id and nonce.
package ru.ralmetia.aishrebuild.stubs;

import static android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
import static com.google.android.libraries.identity.googleid.GoogleIdTokenCredential.BUNDLE_KEY_GOOGLE_ID_TOKEN_SUBTYPE;
import static com.google.android.libraries.identity.googleid.GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL;
import static com.google.android.libraries.identity.googleid.GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

@Implements(value = CredentialManager.class, minSdk = UPSIDE_DOWN_CAKE)
public class ShadowCredentialManager {
    public static final String ACCOUNT = "user@example.com";
    private static final String SIWG = "com.google.android.libraries.identity.googleid.siwg.";

    /** Answers on the executor, as the system does; a request cancelled by then gets no answer. */
    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal signal,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> receiver) {
        Bundle siwg = null;
        for (CredentialOption option : request.getCredentialOptions()) {
            Bundle data = option.getCredentialRetrievalData();
            // Only a Sign in with Google option is answered and any other option is ignored,
            // whereas the real system passes options to installed credential providers and shows
            // its own selector.
            if (TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(option.getType())
                    && TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL.equals(data.getString(BUNDLE_KEY_GOOGLE_ID_TOKEN_SUBTYPE))) {
                siwg = data;
            }
        }
        Bundle found = siwg;
        executor.execute(() -> {
            if (signal != null && signal.isCanceled()) return;
            if (found == null) {
                receiver.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Sign in with Google option"));
                return;
            }
            String token = idToken(found.getString(SIWG + "BUNDLE_KEY_SERVER_CLIENT_ID"), found.getString(SIWG + "BUNDLE_KEY_NONCE"));
            Bundle data = new GoogleIdTokenCredential.Builder().setId(ACCOUNT).setIdToken(token).build().getData();
            receiver.onResult(new GetCredentialResponse(new Credential(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data)));
        });
    }

    /** An unsigned JWT (alg "none") with Google's claims for the account, audience and nonce. */
    private static String idToken(String clientId, String nonce) {
        long now = System.currentTimeMillis() / 1000;
        try {
            JSONObject claims = new JSONObject().put("iss", "https://accounts.google.com")
                    .put("aud", clientId).put("azp", clientId)
                    .put("sub", Integer.toUnsignedString(ACCOUNT.hashCode())).put("email", ACCOUNT)
                    .put("iat", now).put("exp", now + 3600).put("nonce", nonce);
            // The header says alg none and the signature part is empty, whereas Google's real ID
            // tokens are RS256-signed, so verifying this token against Google's keys fails.
            return part("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + part(claims.toString()) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String part(String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
}
