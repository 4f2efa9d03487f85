/*
 * Bridges Unity to the Android Credential Manager for Google sign-in and reports each outcome with
 * UnitySendMessage to a named GameObject, calling OnGoogleCredentialSuccess with the ID token or
 * OnGoogleCredentialError with "CANCELLED" or an error message. signIn posts to the UI thread,
 * then either tries a silent auto-select over previously authorized accounts or opens the account
 * picker directly. The silent path falls back to the picker when no authorized account exists.
 * Both paths hand successful responses to handleSignInResult, and all callbacks run on one shared
 * executor thread rather than the UI thread. signOut clears the stored credential state and only
 * logs the result, sending nothing to Unity.
 */
package com.veltavio.lostpages;

import android.app.Activity;
import android.os.CancellationSignal;
import android.util.Log;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class GoogleCredentialManagerPlugin {
    private static final String TAG = "GoogleCredentialManager";
    /**
     * A single thread handles callbacks from every sign-in and sign-out request one at a time, in
     * the order they complete, so Unity messages from this class never run concurrently with each
     * other.
     */
    private static final Executor CALLBACK_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * serverClientId is placed in the Google option so the returned ID token is issued for that
     * backend client. gameObjectName is the Unity receiver for every result message. autoSelect
     * chooses the silent path when true and the picker path when false.
     */
    public static void signIn(final String serverClientId, final String gameObjectName, final boolean autoSelect) {
        final Activity activity = UnityPlayer.currentActivity;
        // runOnUiThread posts the work so both flows start on the activity's main thread, whatever
        // thread the caller is on.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (autoSelect) {
                    tryAutoSelect(activity, serverClientId, gameObjectName);
                } else {
                    showAccountPicker(activity, serverClientId, gameObjectName);
                }
            }
        });
    }

    private static void tryAutoSelect(final Activity activity, final String serverClientId, final String gameObjectName) {
        try {
            CredentialManager credentialManager = CredentialManager.create(activity);

            // Filtering by authorized accounts limits matches to accounts already used with this
            // app. With auto-select on, a single match can complete sign-in without the user
            // choosing.
            GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
                    .setFilterByAuthorizedAccounts(true)
                    .setServerClientId(serverClientId)
                    .setAutoSelectEnabled(true)
                    .build();

            GetCredentialRequest request = new GetCredentialRequest.Builder()
                    .addCredentialOption(googleIdOption)
                    .build();

            // All requests share one single-thread executor. Both callbacks, including the
            // UnitySendMessage calls, run on that thread.
            credentialManager.getCredentialAsync(activity, request, new CancellationSignal(),
                    CALLBACK_EXECUTOR,
                    new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                        @Override
                        public void onResult(GetCredentialResponse result) {
                            handleSignInResult(result, gameObjectName);
                        }

                        @Override
                        public void onError(final GetCredentialException e) {
                            // Cancellation is checked first, so a cancelled request reports the
                            // fixed string "CANCELLED" instead of the exception's message.
                            if (isCancellation(e)) {
                                Log.d(TAG, "Google sign-in cancelled");
                                UnityPlayer.UnitySendMessage(gameObjectName, "OnGoogleCredentialError", "CANCELLED");
                                return;
                            }
                            // No authorized account is not reported as an error; the picker opens
                            // instead. It is re-posted to the UI thread because this callback runs
                            // on the executor thread. For example, a first-time user with
                            // autoSelect true reaches this branch and then sees the picker.
                            if (e instanceof NoCredentialException) {
                                Log.d(TAG, "No authorized account found, falling back to account picker");
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showAccountPicker(activity, serverClientId, gameObjectName);
                                    }
                                });
                                return;
                            }
                            Log.e(TAG, "Auto sign-in failed: " + e.getMessage());
                            UnityPlayer.UnitySendMessage(gameObjectName, "OnGoogleCredentialError", e.getMessage());
                        }
                    });

        } catch (Exception e) {
            Log.e(TAG, "Auto sign-in exception: " + e.getMessage());
            UnityPlayer.UnitySendMessage(gameObjectName, "OnGoogleCredentialError", e.getMessage());
        }
    }

    /**
     * Unlike the silent path, this flow has no fallback. Any error other than cancellation is
     * forwarded to Unity with its message.
     */
    private static void showAccountPicker(Activity activity, String serverClientId, final String gameObjectName) {
        try {
            CredentialManager credentialManager = CredentialManager.create(activity);

            // Use GetSignInWithGoogleOption for Google Sign In Button flow (not silent sign-in)
            GetSignInWithGoogleOption googleIdOption = new GetSignInWithGoogleOption.Builder(serverClientId)
                    .build();

            GetCredentialRequest request = new GetCredentialRequest.Builder()
                    .addCredentialOption(googleIdOption)
                    .build();

            credentialManager.getCredentialAsync(activity, request, new CancellationSignal(),
                    CALLBACK_EXECUTOR,
                    new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                        @Override
                        public void onResult(GetCredentialResponse result) {
                            handleSignInResult(result, gameObjectName);
                        }

                        @Override
                        public void onError(GetCredentialException e) {
                            if (isCancellation(e)) {
                                Log.d(TAG, "Google sign-in cancelled");
                                UnityPlayer.UnitySendMessage(gameObjectName, "OnGoogleCredentialError", "CANCELLED");
                                return;
                            }
                            Log.e(TAG, "Sign-in failed: " + e.getMessage());
                            UnityPlayer.UnitySendMessage(gameObjectName, "OnGoogleCredentialError", e.getMessage());
                        }
                    });

        } catch (Exception e) {
            Log.e(TAG, "Sign-in exception: " + e.getMessage());
            UnityPlayer.UnitySendMessage(gameObjectName, "OnGoogleCredentialError", e.getMessage());
        }
    }

    /**
     * Matches on the exception's class name, so any class whose name contains "Cancellation", such
     * as GetCredentialCancellationException, counts as a cancel. A null argument yields false.
     */
    private static boolean isCancellation(GetCredentialException e) {
        return e != null && e.getClass().getName().contains("Cancellation");
    }

    /**
     * Only a CustomCredential whose type equals the Google ID token type leads to success. Any
     * other credential class or type produces an error message that names the unexpected class or
     * type.
     */
    private static void handleSignInResult(GetCredentialResponse result, String gameObjectName) {
        Credential credential = result.getCredential();
        if (credential instanceof CustomCredential) {
            if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                try {
                    GoogleIdTokenCredential googleIdTokenCredential =
                            GoogleIdTokenCredential.createFrom(credential.getData());
                    String idToken = googleIdTokenCredential.getIdToken();
                    // Only the token length is logged, so the token itself stays out of the device
                    // log while still showing that a token arrived.
                    Log.d(TAG, "Sign-in success, idToken length=" + idToken.length());
                    UnityPlayer.UnitySendMessage(gameObjectName, "OnGoogleCredentialSuccess", idToken);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse credential: " + e.getMessage());
                    UnityPlayer.UnitySendMessage(gameObjectName, "OnGoogleCredentialError",
                            "Failed to parse credential: " + e.getMessage());
                }
            } else {
                UnityPlayer.UnitySendMessage(gameObjectName, "OnGoogleCredentialError",
                        "Unexpected credential type: " + credential.getType());
            }
        } else {
            UnityPlayer.UnitySendMessage(gameObjectName, "OnGoogleCredentialError",
                    "Unexpected credential class: " + credential.getClass().getName());
        }
    }

    /**
     * Clears the credential state held by Credential Manager. Success or failure is only logged,
     * so Unity gets no confirmation message, and any exception while starting the request is also
     * only logged.
     */
    public static void signOut() {
        final Activity activity = UnityPlayer.currentActivity;
        // Like signIn, this reads UnityPlayer.currentActivity at call time and posts the request
        // to that activity's UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    CredentialManager credentialManager = CredentialManager.create(activity);
                    ClearCredentialStateRequest clearRequest = new ClearCredentialStateRequest();
                    credentialManager.clearCredentialStateAsync(clearRequest, new CancellationSignal(),
                            CALLBACK_EXECUTOR,
                            new CredentialManagerCallback<Void, ClearCredentialException>() {
                                @Override
                                public void onResult(Void result) {
                                    Log.d(TAG, "Credential state cleared");
                                }

                                @Override
                                public void onError(ClearCredentialException e) {
                                    Log.w(TAG, "Failed to clear credential state: " + e.getMessage());
                                }
                            });
                } catch (Exception e) {
                    Log.w(TAG, "SignOut exception: " + e.getMessage());
                }
            }
        });
    }
}
