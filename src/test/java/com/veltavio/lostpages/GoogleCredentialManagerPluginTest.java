/*
 * Drives GoogleCredentialManagerPlugin's signIn and signOut against the stub Play services
 * provider and checks what reaches the Unity object. Each test must first call startDevice, which
 * resets the static accounts, authorizations, tap and message queue. Results are then read with
 * nextMessage or logged.
 */
package com.veltavio.lostpages;

import static com.veltavio.lostpages.UnityGameExample.await;
import static com.veltavio.lostpages.UnityGameExample.logged;
import static com.veltavio.lostpages.UnityGameExample.nextMessage;
import static com.veltavio.lostpages.UnityGameExample.startDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleCredentialManagerPluginTest {
    private static final String CLIENT = "client-1";
    private static final String ANN = "ann@example.com";
    private static final List<String> NONE = Collections.emptyList();

    /** The ID token's payload in the next message, which must be a success. */
    private static String sentToken() throws Exception {
        // Base64url text has no dots, so the split yields the object, then the method with the
        // token's header after its 26-character prefix, then the payload.
        String[] parts = nextMessage().split("\\.");
        assertEquals("Login", parts[0]);
        assertEquals("OnGoogleCredentialSuccess(", parts[1].substring(0, 26));
        return new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8);
    }

    @Test
    public void quietSignInWithOneAuthorizedAccountNeedsNoTap() throws Exception {
        // With one authorized account and a null tap that would close any sheet, the token can
        // only come from auto-selection.
        startDevice(Arrays.asList(ANN), Arrays.asList(ANN), CLIENT, null);
        GoogleCredentialManagerPlugin.signIn(CLIENT, "Login", true);
        assertEquals("{\"aud\":\"client-1\",\"email\":\"ann@example.com\"}", sentToken());
    }

    @Test
    public void pickerSignsInTheTappedAccount() throws Exception {
        startDevice(Arrays.asList(ANN, "bob@example.com"), Arrays.asList(ANN), CLIENT, "bob@example.com");
        GoogleCredentialManagerPlugin.signIn(CLIENT, "Login", false);
        // Bob was never authorized, so his token shows the picker offered every account, not only
        // authorized ones.
        assertEquals("{\"aud\":\"client-1\",\"email\":\"bob@example.com\"}", sentToken());
    }

    @Test
    public void signOutClearsStateAndEndsSilentSignIn() throws Exception {
        startDevice(Arrays.asList(ANN), Arrays.asList(ANN), CLIENT, null);
        GoogleCredentialManagerPlugin.signOut();
        // The clear completes in a later callback, so the test waits for its log before signing in
        // again.
        assertEquals(Boolean.TRUE, await(() -> logged("Credential state cleared") ? true : null));
        GoogleCredentialManagerPlugin.signIn(CLIENT, "Login", true);
        // After the clear the provider stops auto-selecting, so the sheet opens and, with no tap,
        // closes.
        assertEquals("Login.OnGoogleCredentialError(CANCELLED)", nextMessage());
    }

    @Test
    public void quietSignInWithoutAuthorizedAccountFallsBackToPicker() throws Exception {
        startDevice(Arrays.asList(ANN), NONE, CLIENT, ANN);
        GoogleCredentialManagerPlugin.signIn(CLIENT, "Login", true);
        assertEquals("{\"aud\":\"client-1\",\"email\":\"ann@example.com\"}", sentToken());
        // No account is authorized, so only the picker fallback can produce Ann's token.
        assertTrue(logged("No authorized account found, falling back to account picker"));
    }

    @Test
    public void pickerErrorsAreFinal() throws Exception {
        startDevice(Arrays.asList(ANN), NONE, CLIENT, null);
        GoogleCredentialManagerPlugin.signIn(CLIENT, "Login", false);
        assertEquals("Login.OnGoogleCredentialError(CANCELLED)", nextMessage());

        startDevice(NONE, NONE, CLIENT, null);
        GoogleCredentialManagerPlugin.signIn(CLIENT, "Login", true);
        // With no account on the device, the provider's error text reaches Unity unchanged.
        assertEquals("Login.OnGoogleCredentialError(No Google account on the device for client-1)", nextMessage());
    }
}
