package org.dmfs.android.provider.addressbooks;

import android.net.Uri;


/**
 * The contract of the addressbooks table of an {@link AddressbookProvider}.
 */
public final class AddressbookContract
{
	/**
	 * Returns the URI of the addressbooks table of the provider with the given authority.
	 */
	public static Uri getContentUri(String authority)
	{
		return new Uri.Builder().scheme("content").authority(authority).path("addressbooks").build();
	}
}
