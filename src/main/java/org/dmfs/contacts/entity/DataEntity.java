package org.dmfs.contacts.entity;

import java.io.IOException;

import org.dmfs.contacts.ContactEditor;
import org.dmfs.sync.entities.SyncEntity;

/**
 * Base class for all Contact Entities, i.e. the data rows of a raw contact.
 * 
 */
public abstract class DataEntity implements SyncEntity
{
	/**
	 * Row id of an entity that is not yet in the provider. writeTo inserts a new row for it.
	 */
	protected final static long UNASSIGNED_ID = -1;
	/**
	 * writeTo refuses to write an entity with this id and throws.
	 */
	protected final static long UNKNOWN_ID = -2;

	/**
	 * Row id of the entity.
	 */
	protected long id = UNASSIGNED_ID;
	protected boolean modified = false;
	protected boolean deleted = false;
	protected int status = SyncEntity.STATUS_UNKNOWN;


	protected DataEntity(SyncEntity entity) throws IOException
	{
		// Checked before copyFrom, because subclasses implement copyFrom by casting to their own
		// sync interface.
		if (!accepts(entity))
			throw new IOException("incompatible syncClass");
		id = UNASSIGNED_ID;
		status = SyncEntity.STATUS_SYNCHRONIZED;
		// This runs before subclass field initializers, so any field that copyFrom sets must have
		// no initializer or it would be reset.
		copyFrom(entity);
	}


	protected DataEntity()
	{
		// nothing to do
	}


	@Override
	public int getStatus()
	{
		return status;
	}


	protected abstract boolean accepts(SyncEntity entity);


	@Override
	public abstract void copyFrom(SyncEntity entity);


	@Override
	public boolean isFlagClear(int features)
	{
		// Only a request for no features at all matches.
		return features == 0;
	}


	/**
	 * Marks the entity removed, so writeTo acts on the removal.
	 */
	public void reset()
	{
		deleted = true;
	}


	/**
	 * Writes the entity through the editor.
	 * 
	 * @return <code>true</code> if an operation was queued.
	 */
	public abstract boolean writeTo(ContactEditor editor) throws IOException;


	/**
	 * @return <code>true</code> if this {@link DataEntity} has been changed since the last {@link #writeTo(ContactEditor)} and thus needs to be
	 *         written, <code>false</code> otherwise.
	 */
	public boolean hasChanges()
	{
		return modified || deleted;
	}


	@Override
	public boolean isClean()
	{
		return !hasChanges();
	}


	@Override
	public String getAlternateId()
	{
		return null;
	}


	@Override
	public String getGroupKey()
	{
		return null;
	}
}
