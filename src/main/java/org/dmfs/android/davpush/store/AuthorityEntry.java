/*
 * Holds one authority's name and its subscriptions map while it is parsed or written.
 */
package org.dmfs.android.davpush.store;

import java.util.Map;

final class AuthorityEntry
{
	String name;
	Map subscriptions;
}
