package org.dmfs.sync.entities;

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
	public boolean hasEntityFeatures(int features);


	/**
	 * checks whether remote and local state are in sync.
	 * 
	 * @param remoteEntity
	 *            remote entity to compare with
	 * 
	 * @return true if the status of both elements is identical, false otherwise
	 */
	public boolean isInSync(SyncEntity remoteEntity) throws Exception;


	/**
	 * get the underlying object representing this item.
	 * 
	 * @return the source object this SyncEntity was created from or null.
	 */
	public String getSource() throws Exception;


	/**
	 * Do a deep compare on the entities and check if the underlying objects are equal.
	 * 
	 * @param syncEntity
	 *            the SyncEntity to compare this one to.
	 * @return true if the SyncEntities are equal otherwise false
	 * @throws Exception
	 *             is thrown when a the comparison of the compared underlying data is not possible.
	 */
	public boolean sourceEquals(SyncEntity syncEntity) throws Exception;


	/**
	 * copies all entity data from one SyncEntity to another. If the other is a container entity it is ensured that no data is deleted. If the other is a simple
	 * entity the data must match.
	 * 
	 * @param other
	 * @throws Exception
	 */
	public void copyFrom(SyncEntity other) throws Exception;


	/**
	 * get the current status of the entity within it's own storage. Note that another storage can deal with the entity in a total different way.
	 * 
	 * @return Returns one of the numeric status values.
	 */
	public int getStatus();


	/**
	 * Return an entity tag. An entity tag must uniquely indentify this entity instance and data within a time frame inside it's own storage. An entity tag can
	 * be for instance a hash of the entity data. If the data changes the tag must also change. Relations (for instance a contact and some phone data) must be
	 * reflected by the entity tag, too.
	 * 
	 * @return returns an entity tag or null if not available.
	 */
	public String getEntityTag();


	/**
	 * Returns the entity tag of the server item represented by this entity.
	 * 
	 * @param key
	 *            Optional key to define different entity tag types.
	 * 
	 * @return A String containing the entity tag or null if it's not available.
	 */
	public String getRemoteEntityTag(String key);


	/**
	 * Sets the remote entity tag of the server item represented by this entity.
	 * 
	 * @param key
	 *            Optional key to define different entity tag types.
	 * @param entityTag
	 *            A String containing the entity tag.
	 */
	public void setRemoteEntityTag(String key, String entityTag) throws Exception;


	/**
	 * Releases any cached data on demand. All the held handles and data blocks will be set to an invalid state.
	 * 
	 * @return TRUE if any release was performed.
	 */
	public boolean releaseUnusedResources();

}
