package com.belbefen.apps.chrome.services.airplay.client;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;

import java.security.SecureRandom;

/**
 * Makes the key an AirPlayClient pairs with a receiver: the hex of a new Ed25519 seed followed by
 * its public key (64 bytes). AirplayRouteController keeps it in SharedPreferences under
 * APPLE_PASSWORD_V2 once pairing has succeeded, so newKey() is only asked when none is stored.
 */
public class PasscodeStore {

    public static String newKey() {
        Ed25519PrivateKeyParameters seed = new Ed25519PrivateKeyParameters(new SecureRandom());
        return AirPlayClient.hex(seed.getEncoded()) + AirPlayClient.hex(seed.generatePublicKey().getEncoded());
    }
}
