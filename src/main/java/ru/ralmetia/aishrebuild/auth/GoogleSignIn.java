/*
 * Runs a Sign in with Google request through the Credential Manager and reduces its outcome to one
 * string in a CompletableFuture: "token:" followed by the ID token, or a fixed "error:" code. The
 * request is built and sent on the activity's UI thread, and its callbacks arrive on the main
 * executor. The caller's CancellationSignal is bridged to a separate signal owned by the request,
 * so a cancel first cancels the future and then aborts the pending request. Apart from that
 * cancellation, every failure is mapped to a string rather than an exception.
 */
package ru.ralmetia.aishrebuild.auth;

import android.app.Activity;
import android.content.MutableContextWrapper;
import android.os.CancellationSignal;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException;
import androidx.credentials.exceptions.GetCredentialUnsupportedException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.CompletableFuture;

public final class GoogleSignIn {
    private GoogleSignIn() {}

    /**
     * Returns at once, and the future is settled later from the UI thread. If the caller's signal
     * fires first, the future is cancelled instead of completed, so get or join then throws
     * CancellationException.
     */
    public static CompletableFuture<String> start(Activity activity, String clientId, String nonce, CancellationSignal signal) {
        CompletableFuture<String> result = new CompletableFuture<>();
        activity.runOnUiThread(() -> {
            // Catches a cancel made before this posted task ran, because the listener below is
            // only registered after this point.
            if (signal.isCanceled()) {
                result.cancel(false);
                return;
            }
            try {
                GetSignInWithGoogleOption option =
                        new GetSignInWithGoogleOption.Builder(clientId).setNonce(nonce).build();
                GetCredentialRequest request =
                        new GetCredentialRequest.Builder().addCredentialOption(option).build();
                CancellationSignal requestSignal = new CancellationSignal();
                // The request is aborted only when result.cancel succeeds, which means nothing has
                // completed the future yet. A late cancel after a token or error has arrived
                // leaves the finished request alone.
                signal.setOnCancelListener(() -> {
                    if (result.cancel(false)) activity.runOnUiThread(requestSignal::cancel);
                });
                // The manager is built from the application context, and the wrapped activity is
                // passed as the context for the request. Because the main executor is used,
                // onResult and onError run on the UI thread.
                CredentialManager.create(activity.getApplicationContext())
                        .getCredentialAsync(
                                new MutableContextWrapper(activity),
                                request,
                                requestSignal,
                                activity.getMainExecutor(),
                                new CredentialManagerCallback<>() {
                                    @Override
                                    public void onResult(GetCredentialResponse response) {
                                        Credential credential = response.getCredential();
                                        // Only a CustomCredential whose type equals the Google ID
                                        // token type is accepted. Any other credential yields
                                        // "error:invalid".
                                        if (credential instanceof CustomCredential custom && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                                            try {
                                                // If createFrom cannot parse the credential data and
                                                // throws, the response is reported as invalid
                                                // instead of leaving the future pending.
                                                result.complete("token:" + GoogleIdTokenCredential.createFrom(custom.getData()).getIdToken());
                                            } catch (Exception e) {
                                                result.complete("error:invalid");
                                            }
                                        } else {
                                            result.complete("error:invalid");
                                        }
                                    }

                                    @Override
                                    public void onError(GetCredentialException e) {
                                        // Subclasses are checked in this order: user cancellation,
                                        // no matching account, provider misconfigured or
                                        // unsupported, and everything else. Callers compare
                                        // against these exact strings. If the future was already
                                        // cancelled, these complete calls have no effect.
                                        if (e instanceof GetCredentialCancellationException) {
                                            result.complete("error:cancelled");
                                        } else if (e instanceof NoCredentialException) {
                                            result.complete("error:no_account");
                                        } else if (e instanceof GetCredentialProviderConfigurationException || e instanceof GetCredentialUnsupportedException) {
                                            result.complete("error:unavailable");
                                        } else {
                                            result.complete("error:failed");
                                        }
                                    }
                                });
            } catch (RuntimeException ignored) {
                // A synchronous throw from the builders or the manager still settles the future,
                // so the caller never waits on it forever.
                result.complete("error:failed");
            }
        });
        return result;
    }
}
