package org.dmfs.sync;

import java.io.IOException;

import org.dmfs.sync.entities.SyncEntity;

/**
 * A collection of {@link SyncEntity SyncEntities} that a {@link SyncRunner} syncs with another one.
 */
public interface SyncCollection
{

	/**
	 * Returns <code>true</code> if the collection supports all of the given mode bits. The bits are those of the old SyncSource features: 0x01 reports
	 * unmodified entities, 0x02 reports removed entities, 0x04 provides an entity tag, 0x08 stores an entity tag, 0x10 reports updates (and can compare
	 * entities), 0x20 a broken query, 0x40 reports new entities.
	 */
	public boolean supportsMode(int mode);


	/**
	 * Returns all entities of this collection.
	 */
	public SyncEntity[] getEntities();


	/**
	 * Returns the entity of this collection that matches the given one or <code>null</code>.
	 */
	public SyncEntity findEntity(SyncEntity entity);


	/**
	 * Creates a new entity in this collection from the given one.
	 * 
	 * @return The new entity or <code>null</code> if this collection doesn't take such an entity.
	 * @throws SyncException
	 *             if this entity can not be created; the run goes on without it.
	 */
	public SyncEntity addEntity(SyncEntity entity) throws IOException, SyncException;


	/**
	 * Removes the given entity from this collection on the next commit.
	 */
	public void removeEntity(SyncEntity entity);


	/**
	 * Writes all pending changes.
	 * 
	 * @return <code>true</code> if there were changes to write.
	 */
	public boolean commit(SyncCallback callback) throws IOException;
}
