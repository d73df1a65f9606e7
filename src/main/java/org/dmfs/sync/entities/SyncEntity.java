package org.dmfs.sync.entities;

import java.io.IOException;

import org.dmfs.dav.exception.DavAuthException;
import org.dmfs.dav.exception.DavException;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.exceptions.MimeDirParseException;
import org.dmfs.sync.SyncException;
import org.dmfs.util.VCardException;

/**
 * Representation of data entity in the client or in the server that understands synchronization.
 * 
 */
public interface SyncEntity
{

	/**
	 * means the entity has not modified, most likely no action will be taken.
	 */
	public static final int STATUS_UNMODIFIED = 1;

	/**
	 * means the entity has no not been mapped to an entity in the other storage, yet.
	 * 
	 * for instance after adding an entity in the phone
	 */
	public static final int STATUS_NEW = 2;

	/**
	 * means the entitiy has been modified and needs to be synchronized
	 */
	public static final int STATUS_MODIFIED = 3;

	/**
	 * means the entitiy has been deleted on its storage but maybe not on the other. It needs to be deleted locally and/or on the server.
	 */
	public static final int STATUS_REMOVED = 4;

	/**
	 * Status is unknown.
	 */
	public static final int STATUS_UNKNOWN = 5;

	/**
	 * The item has been synchronized.
	 */
	public static final int STATUS_SYNCHRONIZED = 6;

	/**
	 * The entity provides a unique entity tag.
	 */
	public final static int ENTITY_FEATURE_PROVIDES_ENTITY_TAG = 1;

	/**
	 * The entity stores its entity tag on the server.
	 */
	public final static int ENTITY_FEATURE_STORES_ENTITY_TAG = 1 << 1;


	/**
	 * Returns true if this entity supports the specified feature.
	 * 
	 * @param features
	 *            The feature to test for. Use the ENTITY_FEATURE_* constants.
	 * 
	 * @return true if the entity supports the feature, false otherwise.
	 */
	public boolean isFlagClear(int features);


	/**
	 * checks whether both entities hold the same values.
	 * 
	 * @param entity
	 *            entity to compare with
	 * 
	 * @return true if the status of both elements is identical, false otherwise
	 */
	public boolean isSameValue(SyncEntity entity);


	/**
	 * get the key that pairs this entity with its counterpart in the other storage (the source URL of a contact, the kind and value of a data item).
	 * 
	 * @return the key or null for an entity that has never been paired.
	 */
	public String getSyncType();


	/**
	 * Checks whether the given entity is the counterpart of this one (same kind and key).
	 * 
	 * @param entity
	 *            the SyncEntity to compare this one to.
	 * @return true if the SyncEntities are the same entity.
	 */
	public boolean isSameKind(SyncEntity entity);


	/**
	 * copies all entity data from one SyncEntity to another. If the other is a container entity it is ensured that no data is deleted. If the other is a simple
	 * entity the data must match.
	 * 
	 * @param other
	 */
	public void copyFrom(SyncEntity other) throws IOException, DavAuthException, DavException, SyncException, VCardException, MimeDirParseException,
		MimeDirException;


	/**
	 * get the current status of the entity within it's own storage. Note that another storage can deal with the entity in a total different way.
	 * 
	 * @return Returns one of the numeric status values.
	 */
	public int getStatus();


	/**
	 * Returns true if the entity has no changes waiting to be written.
	 */
	public boolean isClean();


	/**
	 * Returns the second id of the entity (the UID of a contact) or null.
	 */
	public String getAlternateId();


	/**
	 * Returns the group type of a group entity or null.
	 */
	public String getGroupKey();

}
