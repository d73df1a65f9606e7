package org.dmfs.dav;

import java.util.Set;

import org.dmfs.dav.multistatus.DavCurrentUserPrincipal;
import org.dmfs.dav.multistatus.DavProperty;

/**
 * A current-user-principal property that adds the principal hrefs it receives to a set.
 */
final class PrincipalCollector extends DavCurrentUserPrincipal
{
	final DavClient client;
	private final Set principals;


	PrincipalCollector(DavClient client, Set principals)
	{
		this.client = client;
		this.principals = principals;
	}


	@Override
	public void copyFrom(DavProperty prop)
	{
		super.copyFrom(prop);
		principals.addAll(getCurrentUserPrincipal());
	}
}
