package org.dmfs.sync;

import java.util.List;

import org.dmfs.sync.entities.SyncEntity;

/**
 * The SyncSource interface.
 * 
 * 
 */
public interface SyncSource
{

	/**
	 * The source reports unmodified {@link SyncEntity SyncEntities}.
	 */
	public final static int SOURCE_FEATURE_REPORTS_UNMODIFIED = 0x1;

	/**
	 * The source reports removed {@link SyncEntity SyncEntities}.
	 */
	public final static int SOURCE_FEATURE_REPORTS_REMOVED = 0x2;

	/**
	 * The source provides an entity tag.
	 */
	public final static int SOURCE_FEATURE_PROVIDES_ENTITYTAG = 0x4;

	/**
	 * Bit mask. The source stores an entity tag.
	 */
	public final static int SOURCE_FEATURE_STORES_ENTITYTAG = 0x8;

	/**
	 * Bit mask. The source reports updated {@link SyncEntity SyncEntities}.
	 */
	public final static int SOURCE_FEATURE_REPORTS_UPDATES = 0x10;

	/**
	 * Bit mask. Flag indicating that the source has a broken calendar query.
	 */
	public final static int SOURCE_FEATURE_BROKEN_CALENDAR_QUERY = 0x20;

	/**
	 * Flag indicating that the sync source reports new elements.
	 */

	public final static int SOURCE_FEATURE_REPORTS_NEW = 0x40;


	/**
	 * Returns the id of this sync source.
	 */
	public String getSyncSourceId();


	/**
	 * Indicates whether the sync source supports a certain feature.
	 * 
	 * @param feature
	 *            The feature to be checked.
	 * @return <code>true</code> if the source implements the queried feature.
	 */
	public boolean hasSourceFeatures(int feature);


	/**
	 * Retrieve all items of this source.
	 * 
	 * @return An array of all items.
	 * @throws Exception
	 *             if something goes wrong.
	 */
	public SyncEntity[] getEntities() throws Exception;


	/**
	 * Retrieve the entity that corresponds to the given entity.
	 * 
	 * @param source
	 *            The {@link SyncEntity} to be retrieved.
	 * @return The matching {@link SyncEntity}.
	 * @throws Exception
	 *             if something goes wrong.
	 */
	public SyncEntity getEntity(SyncEntity source) throws Exception;


	/**
	 * Create a new entity from the given entity.
	 * 
	 * @param item
	 *            The item to be created.
	 * 
	 * @throws Exception
	 *             if something goes wrong.
	 * @return the created entity
	 */
	public SyncEntity createEntity(SyncEntity item) throws Exception;


	/**
	 * Preloads the given entities.
	 * 
	 * @param collection
	 *            The collection with the items to be preloaded.
	 * @throws Exception
	 *             if something goes wrong.
	 */
	public void preloadEntities(List<SyncEntity> collection) throws Exception;


	/**
	 * Sets the entity tag for a given remote id. This is required if {@link #SOURCE_FEATURE_STORES_ENTITYTAG} is provided.
	 * 
	 * @param id
	 *            The remote id, unique to the source.
	 * @param entityTag
	 *            The new entity tag.
	 */
	public void setRemoteEntityTag(String id, String entityTag) throws Exception;


	/**
	 * Returns the current entity tag.
	 * 
	 * @return The current entity tag.
	 */
	public String getEntityTag();


	/**
	 * Removes the given entity from this source.
	 * 
	 * @param entity
	 *            The entity to be removed.
	 * @throws Exception
	 *             if something goes wrong.
	 */
	public void removeEntity(SyncEntity entity) throws Exception;


	/**
	 * Commits pending updates.
	 * 
	 * @return <code>true</code> if there were updates waiting, <code>false</code> otherwise.
	 * @throws Exception
	 *             if something goes wrong.
	 */
	public boolean commitUpdates() throws Exception;
}
