/*
 * Encrypts and decrypts strings with Triple DES (DESede), building the key directly from a
 * password string. encrypt turns UTF-8 plaintext into ciphertext bytes held in a String through
 * ISO-8859-1, and decrypt reverses exactly those steps. The two must therefore be used as a pair
 * with the same password. getPasswordForEncoding supplies a fixed password for callers that want
 * one.
 */
package no.talrimex.faktura.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * Class that provides encrypt/decrypt mechanism for the given String.
 */
public class SimpleEncryptionHelper {

	/**
	 * Encrypts the provided data based on the given password.
	 * 
	 * @exception IllegalArgumentException
	 * @exception GeneralSecurityException
	 * @exception UnsupportedEncodingException
	 */
	public static String encrypt(String dataToEncrypt, String password) throws IllegalArgumentException,
			GeneralSecurityException, UnsupportedEncodingException {
		String encrypedData;

		// TextUtils.isEmpty treats null as empty, so both null and "" are rejected before any key
		// work.
		if (TextUtils.isEmpty(dataToEncrypt) || TextUtils.isEmpty(password)) {
			throw new IllegalArgumentException("Provide valid data and password in order to perform encryption!");
		}

		// Making sure password is long enough...
		while (password.length() < 24) {
			// Doubles the password until it has at least 24 characters, the key length
			// DESedeKeySpec reads: a 5-character password grows 5, 10, 20, 40. Only the first 24
			// key bytes are used, so two passwords that share those bytes give the same key.
			password += password;
		}

		DESedeKeySpec keySpec = new DESedeKeySpec(password.getBytes("UTF8"));
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
		SecretKey key = keyFactory.generateSecret(keySpec);

		// The transformation names only the algorithm, so mode and padding are the provider
		// defaults; decrypt asks for the same name so both sides agree.
		Cipher cipher = Cipher.getInstance("DESede");
		cipher.init(Cipher.ENCRYPT_MODE, key);

		// ISO-8859-1 maps each byte 0-255 to exactly one char and back, which lets the raw
		// ciphertext pass through a String unchanged; decrypt depends on this exact charset.
		String val = new String(cipher.doFinal(dataToEncrypt.getBytes("UTF8")), "ISO-8859-1");
		encrypedData = val;
		return encrypedData;
	}

	/**
	 * Decrypts the given encrypted data, based on the given password.
	 * 
	 * @exception IllegalArgumentException
	 * @exception GeneralSecurityException
	 * @exception UnsupportedEncodingException
	 */
	public static String decrypt(String dataToDecrypt, String password) throws GeneralSecurityException,
			UnsupportedEncodingException {
		byte[] decryptedData;
		String decryptedString;

		if (TextUtils.isEmpty(dataToDecrypt) || TextUtils.isEmpty(password)) {
			throw new IllegalArgumentException("Provide valid data and password in order to perform decryption!");
		}

		// Making sure password is long enough...
		while (password.length() < 24) {
			password += password;
		}

		DESedeKeySpec keySpec = new DESedeKeySpec(password.getBytes("UTF8"));
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
		SecretKey key = keyFactory.generateSecret(keySpec);

		Cipher cipher = Cipher.getInstance("DESede");
		cipher.init(Cipher.DECRYPT_MODE, key);

		// Recovers the ciphertext bytes with the same ISO-8859-1 mapping encrypt used. Input not
		// produced by encrypt with this password can make doFinal throw a
		// GeneralSecurityException.
		decryptedData = cipher.doFinal(dataToDecrypt.getBytes("ISO-8859-1"));
		decryptedString = new String(decryptedData, "UTF8");

		return decryptedString;
	}

	/**
	 * Generates password for encryption based on hardcoded parts.
	 * */
	public static String getPasswordForEncoding() {
		StringBuilder passwordBuilder = new StringBuilder();
		passwordBuilder.append("Terminal");
		passwordBuilder.append("ABCDEF");
		passwordBuilder.append("12345");

		// The three fixed parts are joined and then the whole string is reversed. encrypt and
		// decrypt need the same result, so changing any part makes data encrypted earlier
		// unreadable.
		return passwordBuilder.reverse().toString();
	}
}
