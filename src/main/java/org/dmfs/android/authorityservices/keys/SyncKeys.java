package org.dmfs.android.authorityservices.keys;

import org.dmfs.xml.Property;
import org.dmfs.xml.QName;
import org.dmfs.xml.types.MapValueType;


/**
 * A collection of sync keys.
 */
public final class SyncKeys
{
	/**
	 * The list of pending operations.
	 */
	public final static Property pendingOperationsKey = Property

	.create(QName
		.get("http://dmfs.org/ns/dav-entity-operations", "pending-operations"), MapValueType.INSTANCE);

	/**
	 * Key to store whether synchronization has been enabled.
	 */
	public final static Property synchronizationKey = Property

	.create(QName.get("http://dmfs.org/ns/android-authority-services", "synchronization"), org.dmfs.android.authorityservices.utils.BooleanType.lenientInstance);

	/**
	 * Key to store whether the entity is visible.
	 */
	public final static Property visibilityKey = Property
		.create(QName.get("http://dmfs.org/ns/android-authority-services", "visibility"), org.dmfs.android.authorityservices.utils.BooleanType.lenientInstance);

	/**
	 * Key to store the account.
	 */
	public final static Property accountKey = Property.create(QName.get("http://dmfs.org/ns/android-authority-services", "account"), null);
}
