package org.dmfs.carddav.authenticator;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.dmfs.carddav.lib.R;
import org.dmfs.logging.Logger;

/**
 * Helper to encrypt and decrypt account passwords.
 * 
 */
public final class PasswordHelper
{

	private static final String TAG = "org.dmfs.authenticator.PasswordHelper";

	// cryptographic settings
	final static private String CIPHER = "AES/CBC/PKCS5Padding";
	// decryption key (not password) will be 256 bits (32 bytes)
	final static private int KEY_LENGTH = 256;
	// use PBKDF2 as the key generation algorithm
	final static private String KEY_ALGORITHM = "PBKDF2WithHmacSHA1";
	// salt length in bytes for key generation
	final static private int SALT_LENGTH = 8;
	// 1137 iterations in the PBKDF2 key generation
	final static private int ITERATIONS = 1137;

	/**
	 * Stored values have the form PREFIX%iv%salt%ciphertext. Changing PREFIX or SEPARATOR makes
	 * every stored password look like clear text, and decryptPassword then returns it unchanged.
	 */
	final static private String PREFIX = "org.dmfs.ENCRYPTED_PASSWORD";

	/**
	 * "%" is not in the Base64 alphabet, so it can never occur inside an encoded part.
	 */
	final static private String SEPARATOR = "%";

	/**
	 * Part of every key; changing it stops existing passwords from decrypting.
	 */
	final static private String KEY_PART = "KEY_PART_PLACEHOLDER";

	final static private String DECRYPT_ERROR_MESSAGE = "error during password decryption";

	final static private String ENCRYPT_ERROR_MESSAGE = "error during password encryption";

	/**
	 * NO_WRAP keeps each encoded part on a single line, so no line break enters the stored value.
	 */
	final static private int BASE64_FLAGS = Base64.NO_WRAP;


	private PasswordHelper()
	{
		/*
		 * prevent instantiation
		 */
	}


	/**
	 * Encrypts <code>password</code> using context and additional keyFragment.
	 * 
	 * 
	 * @param context
	 *            The current context.
	 * @param keyFragment
	 *            An additional fragment used to generate the key. <code>null</code> is a valid value.
	 * @param password
	 *            The clear text password.
	 * @return The encrypted password or <code>password</code> if can not be encrypted.
	 */
	public static String encryptPassword(Context context, String keyFragment, String password)
	{

		// Every crypto failure is logged and the clear text is returned; callers use isEncrypted
		// to tell whether encryption worked.
		try
		{
			// get some random data as salt

			byte[] salt = getRandomBytes(SALT_LENGTH);
			// generate
			final SecretKey key = buildKey(context, salt, keyFragment);

			// generate the cipher
			Cipher cipher = Cipher.getInstance(CIPHER);

			// get some random data as IV
			byte[] iv = getRandomBytes(cipher.getBlockSize());
			// The IV is one cipher block long, 16 bytes for AES. Salt and IV are new on every
			// call, so the same password encrypts to a different string each time.
			IvParameterSpec ivSpec = new IvParameterSpec(iv);
			cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
			byte[] cipherText;
			// UTF-8 here matches the new String(..., "UTF-8") in decryptPassword, so non-ASCII
			// passwords round-trip.
			cipherText = cipher.doFinal(password.getBytes("UTF-8"));

			return PREFIX + SEPARATOR + Base64.encodeToString(iv, BASE64_FLAGS) + SEPARATOR + Base64.encodeToString(salt, BASE64_FLAGS) + SEPARATOR
				+ Base64.encodeToString(cipherText, BASE64_FLAGS);

		}
		catch (InvalidKeyException e)
		{
			Logger.e(TAG, ENCRYPT_ERROR_MESSAGE, e);
		}
		catch (NoSuchAlgorithmException e)
		{
			Logger.e(TAG, ENCRYPT_ERROR_MESSAGE, e);
		}
		catch (InvalidKeySpecException e)
		{
			Logger.e(TAG, ENCRYPT_ERROR_MESSAGE, e);
		}
		catch (NoSuchPaddingException e)
		{
			Logger.e(TAG, ENCRYPT_ERROR_MESSAGE, e);
		}
		catch (InvalidAlgorithmParameterException e)
		{
			Logger.e(TAG, ENCRYPT_ERROR_MESSAGE, e);
		}
		catch (IllegalBlockSizeException e)
		{
			Logger.e(TAG, ENCRYPT_ERROR_MESSAGE, e);
		}
		catch (BadPaddingException e)
		{
			Logger.e(TAG, ENCRYPT_ERROR_MESSAGE, e);
		}
		catch (UnsupportedEncodingException e)
		{
			Logger.e(TAG, ENCRYPT_ERROR_MESSAGE, e);
		}

		return password;
	}


	/**
	 * Decrypts a password encrypted with {@link #encryptPassword(Context, String, String)}.
	 * 
	 * @param context
	 *            The current {@link Context}.
	 * @param keyFragment
	 *            An additional fragment used to generate the key. <code>null</code> is a valid value.
	 * @param encryptedText
	 *            The password encrypted using {@link #encryptPassword(Context, String, String)}.
	 * @return The clear text password or <code>encryptedText</code> if the password can not be decrypted.
	 */
	public static String decryptPassword(Context context, String keyFragment, String encryptedText)
	{
		byte[] salt = null;
		byte[] iv = null;
		byte[] cipherText = null;

		try
		{
			// parse the cipher text and extract various components

			final String[] split = encryptedText.split(SEPARATOR);

			// Anything that does not split into exactly four parts starting with PREFIX is
			// returned as is; this is how clear-text passwords pass through. encryptedText must
			// not be null.
			if (split.length != 4 || !PREFIX.equals(split[0]))
			{
				return encryptedText;
			}

			// Invalid Base64 throws IllegalArgumentException, and the handler below then returns
			// the input unchanged.
			iv = Base64.decode(split[1], BASE64_FLAGS);
			salt = Base64.decode(split[2], BASE64_FLAGS);
			cipherText = Base64.decode(split[3], BASE64_FLAGS);
		}
		catch (IllegalArgumentException e)
		{
			return encryptedText;
		}

		try
		{
			// generate key
			final SecretKey key = buildKey(context, salt, keyFragment);

			// decrypt
			final Cipher cipher = Cipher.getInstance(CIPHER);
			final IvParameterSpec ivSpec = new IvParameterSpec(iv);
			cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);

			// A key that differs from the one used for encryption typically shows up here as a
			// BadPaddingException, and the encrypted text is returned.
			byte[] result = cipher.doFinal(cipherText);

			return new String(result, "UTF-8");
		}
		catch (InvalidKeyException e)
		{
			Logger.e(TAG, DECRYPT_ERROR_MESSAGE, e);
		}
		catch (NoSuchAlgorithmException e)
		{
			Logger.e(TAG, DECRYPT_ERROR_MESSAGE, e);
		}
		catch (InvalidKeySpecException e)
		{
			Logger.e(TAG, DECRYPT_ERROR_MESSAGE, e);
		}
		catch (NoSuchPaddingException e)
		{
			Logger.e(TAG, DECRYPT_ERROR_MESSAGE, e);
		}
		catch (InvalidAlgorithmParameterException e)
		{
			Logger.e(TAG, DECRYPT_ERROR_MESSAGE, e);
		}
		catch (IllegalBlockSizeException e)
		{
			Logger.e(TAG, DECRYPT_ERROR_MESSAGE, e);
		}
		catch (BadPaddingException e)
		{
			Logger.e(TAG, DECRYPT_ERROR_MESSAGE, e);
		}
		catch (UnsupportedEncodingException e)
		{
			Logger.e(TAG, DECRYPT_ERROR_MESSAGE, e);
		}

		return encryptedText;

	}


	private static SecretKey buildKey(Context context, byte[] salt, String keyFragment) throws NoSuchAlgorithmException, InvalidKeySpecException,
		UnsupportedEncodingException
	{
		// Key material is app_id + ANDROID_ID + KEY_PART + keyFragment. A null keyFragment adds
		// the text "null", so null and "null" yield the same key.
		String app_id = context.getString(R.string.account_security_key_fragment);

		final String a1 = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		final String key = KEY_PART;
		final String str = keyFragment;
		final String a2 = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		String pwd;
		// ANDROID_ID is read twice. If the two reads differ, a fixed text replaces it, and the key
		// then matches neither read.
		if (TextUtils.equals(a1, a2))
		{
			pwd = a1;
		}
		else
		{
			pwd = "Android ID unstable!";
		}

		// Build password
		pwd = app_id + pwd + key + str;

		// Below API level 10 the key comes from a SHA1PRNG seeded with pwd and the salt is
		// ignored. From level 10 on, PBKDF2 uses the salt with 1137 iterations. A value encrypted
		// under one branch does not decrypt under the other.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			KeyGenerator keyGen = KeyGenerator.getInstance("AES");
			SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
			sr.setSeed(pwd.getBytes("UTF-8"));
			keyGen.init(KEY_LENGTH, sr);
			return keyGen.generateKey();
		}
		else
		{
			PBEKeySpec keySpec = new PBEKeySpec(pwd.toCharArray(), salt, ITERATIONS, KEY_LENGTH);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(KEY_ALGORITHM);
			// The 256-bit PBKDF2 output, 32 bytes, is used directly as an AES-256 key.
			return new SecretKeySpec(keyFactory.generateSecret(keySpec).getEncoded(), "AES");
		}
	}


	private static byte[] getRandomBytes(int length)
	{
		final SecureRandom sr = new SecureRandom();
		final byte[] bytes = new byte[length];
		sr.nextBytes(bytes);
		return bytes;
	}


	/**
	 * This checks only the form, four %-separated parts and the prefix, not whether the value
	 * decrypts. null gives false.
	 */
	public static boolean isEncrypted(String password)
	{
		if (password != null)
		{
			final String[] split = password.split(SEPARATOR);

			return split.length == 4 && password.startsWith(PREFIX);
		}

		return false;
	}
}
