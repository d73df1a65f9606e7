package org.dmfs.android.authorityservices.keys;

import org.dmfs.k.a_2;
import org.dmfs.k.c_2;

/**
 * A collection of sync keys.
 */
public final class SyncKeys
{
	/**
	 * The list of pending operations.
	 */
	public final static a_2 pendingOperationsKey = a_2

	.a(c_2
		.a("http://dmfs.org/ns/dav-entity-operations", "pending-operations"), org.dmfs.k.a.b.a);

	/**
	 * Key to store whether synchronization has been enabled.
	 */
	public final static a_2 synchronizationKey = a_2

	.a(c_2.a("http://dmfs.org/ns/android-authority-services", "synchronization"), org.dmfs.android.authorityservices.utils.BooleanType.lenientInstance);

	/**
	 * Key to store whether the entity is visible.
	 */
	public final static a_2 visibilityKey = a_2
		.a(c_2.a("http://dmfs.org/ns/android-authority-services", "visibility"), org.dmfs.android.authorityservices.utils.BooleanType.lenientInstance);

	/**
	 * Key to store the account.
	 */
	public final static a_2 accountKey = a_2.a(c_2.a("http://dmfs.org/ns/android-authority-services", "account"), null);
}
