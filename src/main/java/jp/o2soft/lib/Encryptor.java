/*
 * Turns a seed into an AES-128 key and encrypts or decrypts byte arrays with CBC and PKCS5
 * padding. encrypt draws a fresh IV for each call and places it before the body. decrypt reads the
 * IV back from there, so both sides need the key from the same seed.
 */
package jp.o2soft.lib;

import java.security.Key;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of small secrets. The cipher text carries its random IV in its first 16 bytes.
 */
public class Encryptor {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	public static Key getKey(byte[] seed) {
		try {
			// The first 16 bytes of the SHA-256 of the seed make a 128-bit AES key.
			return new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed), 16), "AES");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static byte[] encrypt(byte[] data, Key key) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		byte[] body = cipher.doFinal(data);
		// The output is 16 bytes plus the padded body, so 5 bytes of data give 16 + 16 = 32.
		byte[] out = Arrays.copyOf(iv, 16 + body.length);
		System.arraycopy(body, 0, out, 16, body.length);
		return out;
	}

	public static byte[] decrypt(byte[] data, Key key) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, 16));
		// Input shorter than 16 bytes cannot hold the IV and fails; the rest after the IV is
		// decrypted as the body.
		return cipher.doFinal(data, 16, data.length - 16);
	}
}
