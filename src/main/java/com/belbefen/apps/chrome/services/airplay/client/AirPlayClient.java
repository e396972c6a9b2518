/*
 * Every request goes through post(), which writes the whole body and turns any status but 200 into
 * an IOException naming the path. pair() takes the PIN the receiver shows after requestPin() and
 * makes three postPlist round trips in order: the user name, then the SRP public value A and
 * proof, then the sealed public key. verify() makes two /pair-verify posts and returns the second
 * connection with its response unread. The key is 128 hex characters: the 32-byte seed, then the
 * 32-byte public key.
 */
package com.belbefen.apps.chrome.services.airplay.client;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.agreement.X25519Agreement;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.modes.GCMModeCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * HTTP client for one AirPlay receiver at baseUrl ("http://host:port"). Every connection carries
 * the session id. The key (made by PasscodeStore) is an Ed25519 seed and public key in hex:
 * requestPin() asks the receiver to show a PIN, pair(pin) pairs the key with it (pair-setup:
 * SRP-6a over the PIN, then the public key sent sealed with the SRP session key) and verify()
 * proves the key again on each start (pair-verify: an X25519 exchange and an Ed25519 signature),
 * which receivers that require device verification ask for.
 */
public class AirPlayClient {

    // SRP group: the 2048-bit prime of RFC 5054 with generator 2, hashed with SHA-1.
    private static final BigInteger N = new BigInteger(
            "AC6BDB41324A9A9BF166DE5E1389582FAF72B6651987EE07FC3192943DB56050A37329CBB4A099ED8193E0"
                    + "757767A13DD52312AB4B03310DCD7F48A9DA04FD50E8083969EDB767B0CF6095179A163AB3661A05FB"
                    + "D5FAAAE82918A9962F0B93B855F97993EC975EEAA80D740ADBF4FF747359D041D5C33EA71D281E446B"
                    + "14773BCA97B43A23FB801676BD207A436C6481F1D2B9078717461A5B9D32E688F87748544523B524B0"
                    + "D57D5EA77A2775D2ECFA032CFBDBF52FB3786160279004E57AE6AF874E7303CE53299CCC041C7BC308"
                    + "D82A5698F3A8D0C38271AE35F8E9DBFBB694B5C803D89F7AE435DE236D525F54759B65E372FCD68EF2"
                    + "0FA7111F9E4AFF73", 16);
    private static final BigInteger G = BigInteger.valueOf(2);

    private final String baseUrl;
    private final String key;
    private final String sessionId;

    public AirPlayClient(String baseUrl, String key, String sessionId) {
        this.baseUrl = baseUrl;
        this.key = key;
        this.sessionId = sessionId;
    }

    public HttpURLConnection openConnection(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        connection.setRequestProperty("X-Apple-Session-ID", sessionId);
        return connection;
    }

    public void requestPin() throws IOException {
        post("/pair-pin-start", "application/octet-stream", new byte[0]);
    }

    public void pair(String pin) throws Exception {
        byte[] pub = unhex(key.substring(64));
        // The user name is the first 8 public-key bytes as 16 upper-case hex digits, e.g. a key
        // starting 0a1b2c3d4e5f6071 gives 0A1B2C3D4E5F6071.
        String user = hex(Arrays.copyOf(pub, 8)).toUpperCase();

        NSDictionary step = new NSDictionary();
        step.put("method", "pin");
        step.put("user", user);
        NSDictionary reply = postPlist(step);
        // Signum 1 reads B as unsigned, so a first byte of 0x80 or more does not make it negative.
        BigInteger B = new BigInteger(1, ((NSData) reply.objectForKey("pk")).bytes());
        byte[] salt = ((NSData) reply.objectForKey("salt")).bytes();

        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        BigInteger a = new BigInteger(1, secret);
        BigInteger A = G.modPow(a, N);
        // x = H(salt | H(user:pin)), so only the salt, user name and PIN decide it.
        BigInteger x = new BigInteger(1, hash("SHA-1", salt, hash("SHA-1", (user + ":" + pin).getBytes("UTF-8"))));
        // k and u hash both values padded to N's 256 bytes: G becomes 255 zero bytes then 2, 512
        // bytes of input in all.
        BigInteger k = new BigInteger(1, hash("SHA-1", pad(N), pad(G)));
        BigInteger u = new BigInteger(1, hash("SHA-1", pad(A), pad(B)));
        // S = (B - k*G^x)^(a + u*x) mod N; mod returns a non-negative value, so the base of modPow
        // stays in range even when k*G^x exceeds B.
        byte[] S = bytes(B.subtract(k.multiply(G.modPow(x, N))).mod(N).modPow(a.add(u.multiply(x)), N));
        // K is 40 bytes: two SHA-1 digests of S, each with a four-byte big-endian counter
        // appended, 0 then 1.
        byte[] K = concat(hash("SHA-1", S, new byte[]{0, 0, 0, 0}), hash("SHA-1", S, new byte[]{0, 0, 0, 1}));
        // H(N) xor H(G) uses the unpadded bytes, unlike k and u.
        byte[] hN = hash("SHA-1", bytes(N));
        byte[] hG = hash("SHA-1", bytes(G));
        for (int i = 0; i < hN.length; i++) {
            hN[i] ^= hG[i];
        }
        // The client proof M = H(H(N) xor H(G) | H(user) | salt | A | B | K).
        byte[] proof = hash("SHA-1", hN, hash("SHA-1", user.getBytes("UTF-8")), salt, bytes(A), bytes(B), K);

        step = new NSDictionary();
        step.put("pk", new NSData(bytes(A)));
        step.put("proof", new NSData(proof));
        reply = postPlist(step);
        // The receiver must answer H(A | M | K); a mismatch throws before the public key is sealed
        // and sent.
        if (!Arrays.equals(((NSData) reply.objectForKey("proof")).bytes(), hash("SHA-1", bytes(A), proof, K))) {
            throw new IOException("pair-setup: the receiver's proof does not match");
        }

        // IV and key are the first 16 bytes of SHA-512 over a label and K; the IV's last byte is
        // then raised by one, 0xff wrapping to 0x00.
        byte[] iv = Arrays.copyOf(hash("SHA-512", "Pair-Setup-AES-IV".getBytes("UTF-8"), K), 16);
        iv[15]++;
        byte[] sealed = gcmSeal(Arrays.copyOf(hash("SHA-512", "Pair-Setup-AES-Key".getBytes("UTF-8"), K), 16), iv, pub);
        step = new NSDictionary();
        // pub is 32 bytes, so sealed is 48: 32 of ciphertext sent as epk, then the 16-byte tag.
        step.put("epk", new NSData(Arrays.copyOf(sealed, 32)));
        step.put("authTag", new NSData(Arrays.copyOfRange(sealed, 32, 48)));
        postPlist(step);
    }

    public HttpURLConnection verify() throws IOException, GeneralSecurityException {
        byte[] seed = unhex(key.substring(0, 64));
        byte[] pub = unhex(key.substring(64));
        X25519PrivateKeyParameters ephemeral = new X25519PrivateKeyParameters(new SecureRandom());
        byte[] own = ephemeral.generatePublicKey().getEncoded();

        // The first message is 68 bytes: four leading bytes, the 32-byte ephemeral key, then the
        // 32-byte Ed25519 public key.
        byte[] reply = readAll(post("/pair-verify", "application/octet-stream",
                concat(new byte[]{1, 0, 0, 0}, own, pub)).getInputStream());
        // The reply starts with the receiver's 32-byte ephemeral key; the bytes after it are its
        // encrypted signature.
        byte[] theirs = Arrays.copyOf(reply, 32);

        X25519Agreement agreement = new X25519Agreement();
        agreement.init(ephemeral);
        byte[] shared = new byte[agreement.getAgreementSize()];
        agreement.calculateAgreement(new X25519PublicKeyParameters(theirs, 0), shared, 0);

        Ed25519Signer signer = new Ed25519Signer();
        signer.init(true, new Ed25519PrivateKeyParameters(seed, 0));
        // The signed message is the two ephemeral keys, ours first: 64 bytes.
        byte[] message = concat(own, theirs);
        signer.update(message, 0, message.length);

        // CTR key and IV are the first 16 bytes of SHA-512 over a label and the X25519 secret.
        Cipher ctr = Cipher.getInstance("AES/CTR/NoPadding");
        ctr.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(Arrays.copyOf(hash("SHA-512", "Pair-Verify-AES-Key".getBytes("UTF-8"), shared), 16), "AES"),
                new IvParameterSpec(Arrays.copyOf(hash("SHA-512", "Pair-Verify-AES-IV".getBytes("UTF-8"), shared), 16)));
        // The receiver's own signature used the first 64 bytes of the key stream; ours follows it.
        ctr.update(reply, 32, reply.length - 32);
        // The update output is dropped; only the advanced counter matters. The second message is
        // four bytes followed by the 64-byte encrypted signature.
        return post("/pair-verify", "application/octet-stream",
                concat(new byte[]{0, 0, 0, 0}, ctr.doFinal(signer.generateSignature())));
    }

    /**
     * Every pair-setup step is a new POST to /pair-setup-pin; a reply that is not a dictionary
     * fails the cast with ClassCastException.
     */
    private NSDictionary postPlist(NSDictionary body) throws Exception {
        HttpURLConnection connection = post("/pair-setup-pin", "application/x-apple-binary-plist",
                BinaryPropertyListWriter.writeToArray(body));
        return (NSDictionary) PropertyListParser.parse(readAll(connection.getInputStream()));
    }

    private HttpURLConnection post(String path, String contentType, byte[] body) throws IOException {
        HttpURLConnection connection = openConnection(path);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        OutputStream out = connection.getOutputStream();
        out.write(body);
        out.close();
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException(path + ": " + code);
        }
        return connection;
    }

    /** AES-128-GCM with the 16-byte nonce pair-setup uses: returns the ciphertext followed by the tag. */
    private static byte[] gcmSeal(byte[] key, byte[] iv, byte[] plain) throws InvalidCipherTextException {
        GCMModeCipher gcm = GCMBlockCipher.newInstance(AESEngine.newInstance());
        // A 128-bit tag; the 16-byte IV is used as given, since GCM hashes any nonce that is not
        // 12 bytes long.
        gcm.init(true, new AEADParameters(new KeyParameter(key), 128, iv));
        byte[] sealed = new byte[gcm.getOutputSize(plain.length)];
        // The tag lands after the bytes processBytes wrote: 32 bytes in give 48 out.
        gcm.doFinal(sealed, gcm.processBytes(plain, 0, plain.length, sealed, 0));
        return sealed;
    }

    private static byte[] hash(String algorithm, byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            for (byte[] part : parts) {
                digest.update(part);
            }
            return digest.digest();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The unsigned big-endian bytes of n, without a leading zero. */
    private static byte[] bytes(BigInteger n) {
        // toByteArray adds a zero sign byte when the top bit is set: 255 gives {0x00, 0xff},
        // returned as {0xff}; zero stays {0x00}.
        byte[] b = n.toByteArray();
        return b[0] == 0 && b.length > 1 ? Arrays.copyOfRange(b, 1, b.length) : b;
    }

    /** The bytes of n left-padded with zeros to the length of N. */
    private static byte[] pad(BigInteger n) {
        byte[] b = bytes(n);
        // A 255-byte A gets one zero byte in front to reach 256.
        return concat(new byte[bytes(N).length - b.length], b);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // b & 0xff keeps a negative byte from sign-extending: (byte) 0x9c prints as 9c, lower
            // case.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Two hex digits per byte, in either case; an odd last digit is ignored because the length is
     * halved: "a1f" gives {0xa1}.
     */
    private static byte[] unhex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
