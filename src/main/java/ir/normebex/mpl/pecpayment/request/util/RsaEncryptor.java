package ir.normebex.mpl.pecpayment.request.util;

import android.util.Base64;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * Encrypts the card data for the gateway with its RSA public key, given as
 * {@code <RSAKeyValue><Modulus>..</Modulus><Exponent>..</Exponent></RSAKeyValue>} with both parts in
 * base64. Text longer than one RSA block is cut into blocks, each encrypted with PKCS#1 padding; the
 * blocks are joined and sent in base64.
 */
public final class RsaEncryptor {
    /**
     * Static, so one key is shared by every caller in the process.
     */
    private static String publicKey;

    public static void setPublicKey(String key) {
        publicKey = key;
    }

    /**
     * A name missing from the key is left out of the map, so callers must check for both "Modulus"
     * and "Exponent". A null key is read as empty and gives an empty map.
     */
    public static Map<String, String> parsePublicKey(String key) {
        HashMap<String, String> parts = new HashMap<>();
        for (String name : new String[]{"Modulus", "Exponent"}) {
            // The group stops at the first '<', so a part must hold no nested tag.
            Matcher matcher = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(key == null ? "" : key);
            if (matcher.find()) {
                // Trimmed so spaces or line breaks around the base64 value in the XML don't reach
                // the decoder.
                parts.put(name, matcher.group(1).trim());
            }
        }
        return parts;
    }

    public static String encrypt(String text, String modulus, String exponent) {
        try {
            // Signum 1 keeps a modulus whose first byte has its high bit set from being read as
            // negative.
            BigInteger n = new BigInteger(1, Base64.decode(modulus, Base64.DEFAULT));
            BigInteger e = new BigInteger(1, Base64.decode(exponent, Base64.DEFAULT));
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, e));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            byte[] plain = text.getBytes("UTF-8");
            // PKCS#1 padding takes 11 bytes per block. For a 2048-bit modulus that leaves 256 - 11
            // = 245 plain bytes per block, and each block encrypts to 256 bytes.
            int blockSize = (n.bitLength() + 7) / 8 - 11;
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            // Empty text gives no blocks and an empty result.
            for (int start = 0; start < plain.length; start += blockSize) {
                cipher.init(Cipher.ENCRYPT_MODE, key);
                out.write(cipher.doFinal(plain, start, Math.min(blockSize, plain.length - start)));
            }
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception ex) {
            throw new IllegalArgumentException("bad public key", ex);
        }
    }
}
