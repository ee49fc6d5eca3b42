/*
 * Tests the authenticator's key-handle and registration-count helpers against a software key store
 * that is installed before each test. One test seals a key handle with an AES key and an HMAC key,
 * reads it back, then flips one bit and expects the handle to be refused. Another checks that a
 * registration-count packet verifies only under its own HMAC key and from well-formed input. The
 * last test starts a fingerprint registration and removes the key store provider between the
 * prompt and the touch.
 */
package com.mellarel.security.fidoauthenticators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.mellarel.stubs.Fingerprint;
import com.mellarel.stubs.SoftwareAndroidKeyStore;

import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Key handles and registration counts are only accepted with the HMAC key that made them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilsTest {
    private static final String TRANSFORMATION = "AES/CBC/PKCS7Padding";

    @Before
    public void setUp() {
        // This runs before every test, so the provider that the registration test removes is back
        // in place for the next test.
        SoftwareAndroidKeyStore.install();
    }

    @Test
    public void keyHandleDecryptsOnlyWhileItsMacHolds() throws Exception {
        final SecretKey aesKey = Utils.getKeyHandleEncryptorKey("aes");
        final SecretKey hmacKey = Utils.getHmacKey("hmac");
        // A second lookup under the same alias must give an equal key, or a handle sealed now
        // could not be checked later.
        assertEquals(hmacKey, Utils.getHmacKey("hmac"));
        final FidoASMUnwrappedKeyHandle keyHandle = new FidoASMUnwrappedKeyHandle("alice");
        // The count is incremented once, so the sign count read back after decryption is 1.
        keyHandle.incrementSignCount();
        final String stored = Utils.encrypt(keyHandle.getBytePacket(), aesKey, TRANSFORMATION, hmacKey).getBase64UrlSafe();

        final FidoASMUnwrappedKeyHandle decrypted = Utils.decryptKeyHandle(new FidoASMPersistenceKeyHandle("id", stored), aesKey, TRANSFORMATION, hmacKey);
        assertEquals("alice", decrypted.getUsername());
        assertEquals(1, decrypted.getSignCount());

        final byte[] tampered = Base64.decodeBase64UrlSafe(stored);
        // Flips the lowest bit of byte 20 of the decoded blob; the same keys must then refuse it
        // with an AuthenticatorException.
        tampered[20] ^= 1;
        try {
            Utils.decryptKeyHandle(new FidoASMPersistenceKeyHandle("id", Base64.encodeBase64UrlSafe(tampered)), aesKey, TRANSFORMATION, hmacKey);
            fail("tampered key handle decrypted");
        } catch (AuthenticatorException expected) {
            // refused
        }
    }

    @Test
    public void registrationCountPacketAdvancesAndRejectsOtherKeysAndGarbage() throws Exception {
        final SecretKey hmacKey = Utils.getHmacKey("hmac");
        final String packet = Utils.getRegistrationCountPacket(1, hmacKey);
        // A packet made for count 1 verifies to 2. A different key, a short input or text that is
        // not base64url each give -1 instead of throwing.
        assertEquals(2, Utils.verifyAndReturnRegistrationCount(hmacKey, packet));
        assertEquals(-1, Utils.verifyAndReturnRegistrationCount(Utils.getHmacKey("other"), packet));
        assertEquals(-1, Utils.verifyAndReturnRegistrationCount(hmacKey, "AAAA"));
        assertEquals(-1, Utils.verifyAndReturnRegistrationCount(hmacKey, "not base64url!"));
    }

    @Test
    public void registrationFailsWhenTheKeyStoreFailsAfterTheFingerprint() throws Exception {
        Fingerprint.INSTANCE.enrol();
        final FidoEngine engine = new FidoEngine(RuntimeEnvironment.getApplication(), FidoFingerprintAuthenticator.authenticatorParams,
                "fc", FidoEngine.generateKeyID("app", "alice", FidoASM.FINGERPRINT_AAID), "Reg");
        final List<Object> results = new ArrayList<>();
        // onNext and onError both add to the same list, so its first element shows which one came
        // first.
        FidoFingerprintAuthenticator.register(engine, new TitleAndDescription("t", "d"), "alice", "1").subscribe(results::add, results::add);
        // Idling the main looper lets the registration reach the fingerprint prompt before the
        // provider is taken away.
        shadowOf(Looper.getMainLooper()).idle();
        Security.removeProvider(SoftwareAndroidKeyStore.NAME);
        assertTrue(Fingerprint.INSTANCE.touch());
        // Polls up to 100 times at 50 ms, about five seconds in all, for the registration to end.
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(String.valueOf(results), !results.isEmpty() && results.get(0) instanceof Throwable);
    }
}
