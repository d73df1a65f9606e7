package org.dmfs.contacts.providers;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the content {@link Uri}s of the paths registered for one authority.
 * 
 */
public final class UriProvider
{
	/**
	 * The authority of the content provider.
	 */
	public final String authority;

	private final Map<String, Uri> mUris = new HashMap<String, Uri>();


	public UriProvider(String authority)
	{
		this.authority = authority;
	}


	/**
	 * Registers a path of this authority.
	 * 
	 * @param path
	 *            The path, e.g. "pending_memberships".
	 */
	public void addUri(String path)
	{
		mUris.put(path, new Uri.Builder().scheme("content").authority(authority).path(path).build());
	}


	/**
	 * Returns the content {@link Uri} of a registered path or <code>null</code> if the path has not been registered.
	 */
	public Uri getUri(String path)
	{
		return mUris.get(path);
	}
}
