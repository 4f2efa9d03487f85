/*
 * Stand-in for Google Play services' credential provider, a sign-in service that is not rebuilt here.
 * androidx.credentials creates it from the manifest entry in stubs/AndroidManifest.xml. It plays the
 * device: the accounts on it, the server client ids each has authorized, and the account the user taps
 * when asked. Tokens are unsigned JWTs ("header.payload."). Like the plug-in, it runs on the main thread.
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executor;

public class PlayServicesCredentialProvider implements CredentialProvider {
    private static final Map<String, Set<String>> authorizedClients = new LinkedHashMap<>();
    private static String tappedAccount;
    private static boolean autoSelectOff;

    public PlayServicesCredentialProvider(Context context) {
    }

    /** A new device with these accounts, none authorized yet; tapped is null when the user closes the sheet. */
    public static void setDevice(List<String> accounts, String tapped) {
        authorizedClients.clear();
        for (String account : accounts) {
            authorizedClients.put(account, new HashSet<String>());
        }
        tappedAccount = tapped;
        autoSelectOff = false;
    }

    public static void authorize(String account, String serverClientId) {
        authorizedClients.get(account).add(serverClientId);
    }

    @Override
    public boolean isAvailableOnDevice() {
        // Always true in this stub, unlike the Play services provider, which reports whether Play
        // services can be used on the device.
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        CredentialOption option = request.getCredentialOptions().get(0);
        String serverClientId;
        boolean filter = false;
        boolean autoSelect = false;
        if (option instanceof GetGoogleIdOption) {
            GetGoogleIdOption googleIdOption = (GetGoogleIdOption) option;
            serverClientId = googleIdOption.getServerClientId();
            filter = googleIdOption.getFilterByAuthorizedAccounts();
            autoSelect = googleIdOption.getAutoSelectEnabled();
        } else {
            serverClientId = ((GetSignInWithGoogleOption) option).getServerClientId();
        }
        List<String> offered = new ArrayList<>();
        for (Map.Entry<String, Set<String>> account : authorizedClients.entrySet()) {
            if (!filter || account.getValue().contains(serverClientId)) {
                offered.add(account.getKey());
            }
        }
        if (offered.isEmpty()) {
            executor.execute(() -> callback.onError(
                    new NoCredentialException("No Google account on the device for " + serverClientId)));
            return;
        }
        String account;
        if (offered.size() == 1 && autoSelect && !autoSelectOff) {
            account = offered.get(0);
        } else if (offered.contains(tappedAccount)) {
            account = tappedAccount;
            autoSelectOff = false;
        } else {
            executor.execute(() -> callback.onError(
                    new GetCredentialCancellationException("The user closed the account sheet")));
            return;
        }
        authorize(account, serverClientId);
        Map<String, String> claims = new TreeMap<>(); // keeps "aud" before "email"
        claims.put("aud", serverClientId);
        claims.put("email", account);
        // The header names alg none and the signature part is empty, whereas Google issues signed
        // ID tokens.
        String idToken = base64Url("{\"alg\":\"none\"}") + "." + base64Url(new JSONObject(claims).toString()) + ".";
        GetCredentialResponse response = new GetCredentialResponse(
                new GoogleIdTokenCredential.Builder().setId(account).setIdToken(idToken).build());
        executor.execute(() -> callback.onResult(response));
    }

    private static String base64Url(String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        autoSelectOff = true;
        executor.execute(() -> callback.onResult(null));
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        // Every create request throws in this stub, whereas the Play services provider can save
        // passwords and passkeys.
        throw new UnsupportedOperationException("The plug-in creates no credential");
    }
}
