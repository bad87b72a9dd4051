package plus.sbs.NTIT;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's own cipher for KEY_DATA and server replies: AES/CBC/PKCS5Padding with a fixed key and
 * IV, carried as lowercase hex text. Plain Java, so the server stand-in can share it.
 */
public class Crypto {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final byte[] KEY = "NtIt#Recharge#16".getBytes(StandardCharsets.UTF_8);
    private static final byte[] IV = "NtIt#InitVect#16".getBytes(StandardCharsets.UTF_8);
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /** Encrypts the UTF-8 bytes of the text. Pass the result to encode to send it. */
    public byte[] encrypt(String text) throws Exception {
        return cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Decrypts hex text made by encode(encrypt(...)) back to the plaintext bytes. */
    public byte[] decrypt(String encoded) throws Exception {
        return cipher(Cipher.DECRYPT_MODE).doFinal(decode(encoded.trim()));
    }

    /** Lowercase hex of the bytes. */
    public static String encode(byte[] data) {
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data)
            hex.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
        return hex.toString();
    }

    private static byte[] decode(String hex) {
        if (hex.length() % 2 != 0)
            throw new IllegalArgumentException("Odd length hex text");
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0)
                throw new IllegalArgumentException("Not hex text at " + 2 * i);
            data[i] = (byte) ((high << 4) | low);
        }
        return data;
    }

    private static Cipher cipher(int mode) throws Exception {
        // A Cipher is not thread-safe, so each call gets its own.
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return cipher;
    }
}
