package org.dmfs.android.signature;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.dmfs.carddav.lib.CardDavPreferences;
import org.dmfs.utils.StringUtils;

/**
 * A message digest verifier.
 *
 */
public final class SignatureVerifier
{
	/**
	 * Verify the signature.
	 *
	 * @param context
	 *            a {@link Context}
	 * @param validSignaturesId
	 *            A resource id pointing to an array of signatures.
	 *
	 * @return <code>true</code> if the signature could be verified successfully or there is nothing to verify, <code>false</code> otherwise.
	 */
	public static boolean verifySignature(Context context, int validSignaturesId, String tag)
	{
		Resources res = context.getResources();
		String[] acceptedSignatures = res.getStringArray(validSignaturesId);
		String signature = res.getString(CardDavPreferences.signatureKey);
		// An empty or absent signature string counts as verified.
		if (TextUtils.isEmpty(signature))
		{
			// not signed
			return true;
		}
		else
		{
			// An empty accepted list also counts as verified, before any hashing.
			if (acceptedSignatures == null || acceptedSignatures.length <= 0)
			{
				// no signatures defined
				return true;
			}
			else
			{
				try
				{
					// SHA-1 over a fixed prefix, the signature and the tag, hex-encoded with an
					// empty separator; an entry must equal it exactly.
					String expectedSignature = StringUtils.byteArrayToHex(
							"",
							MessageDigest.getInstance("SHA1")
									.digest(("IblkasdGkaho62gIVZljv" + signature + tag).getBytes()));
					for (String sig : acceptedSignatures)
					{
						if (TextUtils.equals(sig, expectedSignature))
						{
							return true;
						}
					}
				}
				catch (NoSuchAlgorithmException e)
				{
				}
				// Reached when no entry matches or SHA-1 is unavailable.
				return false;
			}
		}
	}
}
