package org.dmfs.android.asd.model;

import java.net.URI;


/**
 * A provider of an {@link AccountType}: the URI its account setup starts with.
 */
public final class Provider
{
	public final URI uri;


	public Provider(URI uri)
	{
		this.uri = uri;
	}
}
