package org.dmfs.android.asd.model;

import java.net.URI;

import org.dmfs.xml.builder.annotations.Attribute;


/**
 * A provider of an {@link AccountType}: the URI its account setup starts with.
 */
public final class Provider
{
	@Attribute(name = "uri")
	public URI uri;
}
