package com.belbefen.apps.chrome.services.a.a;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;

/**
 * Makes the key an AirPlayClient pairs with a receiver: the hex of a new Ed25519 seed followed by
 * its public key (64 bytes). AirplayRouteController keeps it in SharedPreferences under
 * APPLE_PASSWORD_V2 once pairing has succeeded, so a() is only asked when none is stored.
 */
public class PasscodeStore {

    public static String a() throws GeneralSecurityException {
        KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        byte[] seed = pair.getPrivate().getEncoded();
        byte[] pub = pair.getPublic().getEncoded();
        // PKCS#8 and X.509 encodings of Ed25519 keys end with the 32 raw key bytes.
        return AirPlayClient.hex(Arrays.copyOfRange(seed, seed.length - 32, seed.length))
                + AirPlayClient.hex(Arrays.copyOfRange(pub, pub.length - 32, pub.length));
    }
}
