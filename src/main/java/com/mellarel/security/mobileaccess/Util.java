/*
 * Static helpers for the mobile access code: Bluetooth UUID constants and reader-service matching,
 * hex and Base64 conversion, AES block encryption and decryption, signing-certificate checks, and
 * small file and Intent helpers. Base64 calls go through one implementation chosen on first use,
 * Android's codec when a main looper exists and Apache Commons Codec otherwise, then cached in a
 * static field. The signature helpers share getApplicationSignatures, which picks the
 * PackageManager query by API level; its first certificate feeds both the facet ID hash and the
 * fixed-certificate comparison. Crypto, signing and verification failures surface as FatalError.
 */
package com.mellarel.security.mobileaccess;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.mellarel.sb.FatalError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Util {
    private static final Logger LOG = LoggerFactory.getLogger(Util.class);

    public static final UUID DOOR_SERVICE_UUID =
            UUID.fromString("2a2f2018-80a9-487f-b6cd-43afa5aca8a5");
    public static final UUID DOOR_SERVICE_SERIAL_DATA_TRANSFER_UUID =
            UUID.fromString("dc67d5fd-e3b6-4f35-8969-01057317d789");
    /**
     * The Bluetooth standard Client Characteristic Configuration descriptor (0x2902 on the SIG
     * base UUID), the descriptor written to turn on characteristic notifications.
     */
    public static final UUID CLIENT_CONFIG_DESCRIPTOR_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Holds the first 30 characters of a UUID, missing its last six hex digits; the constant below
     * fills them with zeros and mobileReaderServiceUuid fills them with a value.
     */
    public static final String MOBILE_READER_BASE_SERVICE_UUID_STR = "e001beff-b6ff-4832-b4ec-db82ba";
    public static final UUID MOBILE_READER_BASE_SERVICE_UUID =
            UUID.fromString(MOBILE_READER_BASE_SERVICE_UUID_STR + "000000");
    public static final long MOBILE_READER_BASE_SERVICE_UUID_MSB =
            MOBILE_READER_BASE_SERVICE_UUID.getMostSignificantBits();
    // Only the top 16 bits of the low half are fixed; the last 48 bits vary per reader
    public static final long MOBILE_READER_BASE_SERVICE_UUID_LSB =
            MOBILE_READER_BASE_SERVICE_UUID.getLeastSignificantBits() >> 48;

    private Util() {
    }

    public static void AssertNotNull(Object o) {
        AssertNotNull(o, "Failed Assert because value was null");
    }

    public static void AssertNotNull(Object o, String message) {
    }

    public static void Assert(boolean value) {
        Assert(value, "Failed Assert because value was false");
    }

    public static void Assert(boolean value, String message) {
    }

    /**
     * Each byte is masked with 0xFF so negative bytes print as 80–FF, and values below 0x10 get a
     * leading zero so every byte yields two uppercase digits; for example {0x0A, (byte) 0xFF}
     * gives "0AFF".
     */
    public static String byteArrayToHexString(byte[] data) {
        StringBuilder result = new StringBuilder(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            if ((data[i] & 0xFF) < 0x10) {
                result.append("0");
            }
            result.append(Integer.toString(data[i] & 0xFF, 16).toUpperCase(Locale.US));
        }
        return result.toString();
    }

    /**
     * Reads two characters per output byte, high nibble first, so "0A1F" gives {0x0A, 0x1F}; an
     * odd-length string makes charAt(i + 1) throw StringIndexOutOfBoundsException on the last
     * pair.
     */
    public static byte[] hexStringToByteArray(String data) {
        int n = data.length();
        byte[] barr = new byte[n / 2];
        for (int i = 0; i < n; i += 2) {
            barr[i / 2] = (byte) (
                    (Character.digit(data.charAt(i), 16) << 4)
                            + Character.digit(data.charAt(i + 1), 16));
        }
        return barr;
    }

    /**
     * %06x zero-pads the value to six lowercase hex digits to complete the 36-character UUID, so a
     * value of 1 ends the UUID in "db82ba000001".
     */
    public static UUID mobileReaderServiceUuid(int value) {
        return UUID.fromString(
                MOBILE_READER_BASE_SERVICE_UUID_STR +
                        String.format("%06x", value));
    }

    /**
     * Compares the whole high half and the top 16 bits of the low half against the base; both
     * sides use the same sign-extending shift, so every UUID built by mobileReaderServiceUuid
     * matches.
     */
    public static boolean isMobileReaderServiceUuid(UUID uuid) {
        return uuid != null
                && uuid.getMostSignificantBits() == Util.MOBILE_READER_BASE_SERVICE_UUID_MSB
                && ((uuid.getLeastSignificantBits() >> 48) == Util.MOBILE_READER_BASE_SERVICE_UUID_LSB);
    }

    /**
     * Reads the bytes as little-endian: the first eight become the low half and the next eight the
     * high half, each byte-reversed. The array needs at least 16 bytes, or getLong throws
     * BufferUnderflowException.
     */
    public static UUID parse128BitUuid(byte[] arr) {
        ByteBuffer bb = ByteBuffer.wrap(arr);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        long leastSigBits = bb.getLong();
        long mostSigBits = bb.getLong();
        return new UUID(mostSigBits, leastSigBits);
    }

    public static int getColor(Context ctx, int resId) {
        return ContextCompat.getColor(ctx, resId);
    }

    /**
     * Path loss is the drop from transmit power to received strength; txPower -59 and rssi -75
     * give 16.
     */
    public static double calculatePathLoss(double txPower, double rssi) {
        return txPower - rssi;
    }

    /**
     * The adjustment is added to the RSSI before subtracting, so txPower -59, rssi -75 and
     * adjustment 5 give -59 - (-70) = 11.
     */
    public static double calculatePathLossAdjustedByDBm(double txPower, double rssi, double adjustment) {
        return txPower - (rssi + adjustment);
    }
    /**
     * A null main looper is taken to mean the code runs outside an Android runtime, which decides
     * the Base64 implementation below.
     */
    private static boolean isUnitTesting() {
        return Looper.getMainLooper() == null;
    }

    private interface Base64Impl {
        String encodeBase64(byte[] data);

        String encodeBase64UrlSafe(byte[] data);

        byte[] decodeBase64(String data);

        byte[] decodeBase64UrlSafe(String data);
    }

    private static Base64Impl sBase64Impl = null;

    /**
     * The choice is made once; every later call reuses the cached instance, whatever the
     * environment is then.
     */
    private static Base64Impl getBase64Impl() {
        if (sBase64Impl == null) {
            if (isUnitTesting()) {
                sBase64Impl = new CommonsCodecBase64Impl();
            } else {
                sBase64Impl = new AndroidBase64Impl();
            }
        }
        return sBase64Impl;
    }

    /**
     * NO_WRAP keeps output on one line; the URL-safe variants use '-' and '_' and omit '='
     * padding.
     */
    private static class AndroidBase64Impl implements Base64Impl {
        @Override
        public String encodeBase64(byte[] data) {
            return Base64.encodeToString(data, Base64.NO_WRAP);
        }

        @Override
        public String encodeBase64UrlSafe(byte[] data) {
            return Base64.encodeToString(data, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
        }

        @Override
        public byte[] decodeBase64(String value) {
            return Base64.decode(value, Base64.DEFAULT);
        }

        @Override
        public byte[] decodeBase64UrlSafe(String value) {
            return Base64.decode(value, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
        }
    }

    private static class CommonsCodecBase64Impl implements Base64Impl {
        @Override
        public String encodeBase64(byte[] data) {
            return org.apache.commons.codec.binary.Base64.encodeBase64String(data);
        }

        @Override
        public String encodeBase64UrlSafe(byte[] data) {
            return org.apache.commons.codec.binary.Base64.encodeBase64URLSafeString(data);
        }

        @Override
        public byte[] decodeBase64(String value) {
            return org.apache.commons.codec.binary.Base64.decodeBase64(value);
        }

        /**
         * The Commons decoder accepts both the standard and the URL-safe alphabet, so the plain
         * decode call serves both methods.
         */
        @Override
        public byte[] decodeBase64UrlSafe(String value) {
            return org.apache.commons.codec.binary.Base64.decodeBase64(value);
        }
    }

    public static String encodeBase64(byte[] data) {
        return getBase64Impl().encodeBase64(data);
    }

    public static String encodeBase64UrlSafe(byte[] data) {
        return getBase64Impl().encodeBase64UrlSafe(data);
    }

    public static byte[] decodeBase64(String value) {
        return getBase64Impl().decodeBase64(value);
    }

    public static byte[] decodeBase64UrlSafe(String encodedData) {
        return getBase64Impl().decodeBase64UrlSafe(encodedData);
    }

    /**
     * ECB with no padding: length must be a multiple of 16 and the key 16, 24 or 32 bytes, or the
     * checked exception is rethrown as FatalError. Argument order differs from encrypt, which
     * takes data first and key second.
     */
    public static byte[] decrypt(byte[] key, byte[] data, int offset, int length) {
        try {
            Cipher decryptor = Cipher.getInstance("AES/ECB/NOPADDING");
            decryptor.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return decryptor.doFinal(data, offset, length);
        } catch (NoSuchAlgorithmException | InvalidKeyException | IllegalBlockSizeException |
                 BadPaddingException | NoSuchPaddingException e) {
            throw new FatalError("Unable to decrypt.", e);
        }
    }

    /**
     * Passes null through, so callers can convert optional byte fields without their own check.
     */
    public static String optStringUtf8(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public static byte[] encrypt(byte[] data, byte[] key) {
        try {
            Cipher encryptor = Cipher.getInstance("AES/ECB/NOPADDING");
            encryptor.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return encryptor.doFinal(data);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | BadPaddingException |
                 IllegalBlockSizeException | InvalidKeyException e) {
            throw new FatalError("Unable to encrypt.", e);
        }
    }

    /**
     * API 33+ uses the PackageInfoFlags overload, API 28+ reads signingInfo through getSignatures,
     * and older releases fall back to the legacy signatures field.
     */
    private static Signature[] getApplicationSignatures(Context context) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return getSignatures(packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES)));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return getSignatures(packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES));
        }

        @SuppressLint("PackageManagerGetSignatures") PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        return packageInfo.signatures;
    }

    @NonNull
    private static Signature[] getSignatures(PackageInfo packageInfo) {
        if (packageInfo.signingInfo == null) return new Signature[0];

        if (packageInfo.signingInfo.hasMultipleSigners()) {
            // Multiple signers
            return packageInfo.signingInfo.getApkContentsSigners();
        } else {
            // One signer used (single signer)
            return packageInfo.signingInfo.getSigningCertificateHistory();
        }
    }

    /**
     * Without a context it returns a fixed string. Otherwise it hashes only the first signing
     * certificate with SHA-1 and appends the unpadded, unwrapped Base64 digest to the
     * "android:apk-key-hash:" prefix.
     */
    public static String getApplicationFacetId(Context context) {
        if (context == null) {
            return "android:apk-key-hash:123908412098213490281390210391";
        }

        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");

            Signature[] sigs = getApplicationSignatures(context);
            md.update(sigs[0].toByteArray());

            return "android:apk-key-hash:" + Base64.encodeToString(md.digest(), Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException | PackageManager.NameNotFoundException e) {
            throw new FatalError("Unable to generate facetID.", e);
        }
    }

    /**
     * Returns obj unless it is null; unwrap(null, "x") gives "x".
     */
    public static <T> T unwrap(T obj, T defaultValue) {
        if (obj == null) {
            return defaultValue;
        }

        return obj;
    }

    /**
     * The expected certificate is given as a hex string to the Signature constructor. An empty
     * signature list, a first signature that differs, or a missing package all throw the same
     * FatalError; only the first signature is compared.
     */
    static void verifyApplicationSignature(Context context) {
        try {
            Signature expectedReleasePublicKey = new Signature("3082039b30820283a003020102020408717adc300d06092a864886f70d01010b0500307e310b3009060355040613024e5a3111300f0603550407130848616d696c746f6e311c301a060355040a131347616c6c61676865722047726f7570204c74643121301f060355040b1318526573656172636820616e6420446576656c6f706d656e74311b30190603550403131247616c6c6167686572205365637572697479301e170d3136303430353036303632345a170d3431303333303036303632345a307e310b3009060355040613024e5a3111300f0603550407130848616d696c746f6e311c301a060355040a131347616c6c61676865722047726f7570204c74643121301f060355040b1318526573656172636820616e6420446576656c6f706d656e74311b30190603550403131247616c6c616768657220536563757269747930820122300d06092a864886f70d01010105000382010f003082010a02820101008da7aa6e0e5524dfa5ed4f90a63641013ea0d4889106812387c8c50f1e3713b3658b614a4f036413760a62bcb6e71c32c952c900688fe1ee8ce7bacb677ee48645ecfefedefe3d8eaf6436f26d928327bf29a5c74eb19468ef3b42405dfeb794371ec969a46ccfc8047ebf2191094432529363b2002037eac26a304aff8ea1882389df4d60a3bc703bec636c1fcaa20a4814ec6eaa8f1c4dc33a3f5c676de5f4bdec05d0993b58cf3b1fcaa51dc0379a930a2aaad600b43c6ea874aad9b59c7b3ce8b0fb329e1ba4da05aa7640638e87ddcf05a709d77df44dbc3d0013a3be751318322bcf3a4e16b42e874586ed10c20f99b1cebb402168f05de22b8735f7650203010001a321301f301d0603551d0e041604149d27a91ca6e6c71f3c2581a884ba4fe0fcd55536300d06092a864886f70d01010b050003820101000b9ae3966932c83bf05ed9ffe5e39087dc00cb2de18f5989d3bb9d44c2013f255352153a4546b97f20c33aedf5d5ba091f7d05ed905ca828136dd80e7d274dddf7b3c8037a499013941d0245b9a10e092b6ada8f26f771d5eb9c093b1e4c15228ab89901fddcd98aa04b62f32f60118e379cb8d78acec378889fdcb5a0567084ad118ab46e002c706956e5786161a4f5461b4fc9b573d43e54878bfd4790465edde43e2bbdb23b93070ed076656df5d19ced731baf76fe64c909a1b85d71fdf4cb63fa795e265f1405a022befa016b9257f3a67de51fa269b5fac2dc8603bf510e3ebd246987b805c3635d0744772669d88bb31b06de18a410ed73ee19ec18c3");

            Signature[] sigs = getApplicationSignatures(context);

            if (sigs.length == 0) throw new FatalError("Application corrupt");
            if (!expectedReleasePublicKey.equals(sigs[0])) {
                throw new FatalError("Application corrupt");
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new FatalError("Application corrupt");
        }
    }

    static void verifyApplicationNotDebuggable(Context context) {
        // FLAG_DEBUGGABLE is set when the installed app was built debuggable; in that case startup
        // is stopped with FatalError.
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            throw new FatalError("Application corrupt");
        }
    }

    public static void verifyMainThread() {
    }

    /**
     * Fits an ASN.1 integer to exactly keySize bytes. A longer input keeps its last keySize bytes,
     * so a 33-byte value with a leading 0x00 sign byte loses that byte when keySize is 32. A
     * shorter input is right-aligned behind zero bytes, so 31 bytes land at indexes 1–31.
     */
    public static byte[] asn1BigIntToRaw(byte[] asn1BigInt, int keySize) {
        byte[] raw = new byte[keySize];
        if (asn1BigInt.length > keySize) {
            System.arraycopy(asn1BigInt, asn1BigInt.length - keySize, raw, 0, keySize);
        } else {
            System.arraycopy(asn1BigInt, 0, raw, keySize - asn1BigInt.length, asn1BigInt.length);
        }
        return raw;
    }

    /**
     * createNewFile only decides which trace message is logged; FileOutputStream truncates an
     * existing file before writing. The method returns true whenever no IOException is thrown.
     */
    public static boolean writeToInternalStorage(File file, byte[] data) throws IOException {
        if (file.createNewFile()) {
            LOG.trace("New file created - " + file.getName());
        } else {
            LOG.trace("File overwritten - " + file.getName());
        }
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(data);
        }
        return true;
    }

    /**
     * Returns null for a missing file. On API 26+ the size comes from file attributes without
     * following symbolic links, otherwise from File.length(); it is cast to int for the buffer,
     * and one read call is expected to fill it.
     */
    public static byte[] readFromInternalStorage(File file) throws IOException {
        if (!file.exists()) {
            return null;
        } else {
            long fileSizeBytes = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? (long) Files.readAttributes(file.toPath(), "size", LinkOption.NOFOLLOW_LINKS).get("size") : file.length();
            byte[] bytes = new byte[(int) fileSizeBytes];
            try (FileInputStream fis = new FileInputStream(file)) {
                Assert(fis.read(bytes) == fileSizeBytes);
            }
            return bytes;
        }
    }

    /**
     * On API 33+ the typed overload checks the class; earlier releases use the untyped call, where
     * clazz is not used and the result is returned through the generic type unchecked.
     */
    public static <T extends Parcelable> T getParcelableExtra(Intent data, String key, Class<T> clazz) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return data.getParcelableExtra(key, clazz);
        }
        return data.getParcelableExtra(key);
    }
}
