/*
 * Supplies the row id, change flags and sync status that contact entities share, together with
 * fixed answers for the SyncEntity tag and feature methods.
 */
package org.dmfs.contacts.entity;

import java.io.IOException;

import org.dmfs.contacts.ContactEditor;
import org.dmfs.sync.entities.SyncEntity;

/**
 * Base class for all Contact Entities.
 * 
 */
public abstract class ContactEntity implements SyncEntity
{
	protected final static long UNASSIGNED_ID = -1;
	protected final static long UNKNOWN_ID = -2;

	protected long mRowId = UNASSIGNED_ID;
	protected boolean mModified = false;
	protected boolean mRemoved = false;
	protected int mStatus = SyncEntity.STATUS_UNKNOWN;


	/**
	 * An incompatible entity is rejected with an IOException before anything is copied. Otherwise
	 * the entity starts unstored and marked synchronized, and takes its values from the subclass
	 * copyFrom.
	 */
	protected ContactEntity(SyncEntity entity) throws Exception
	{
		if (!isCompatible(entity))
			throw new IOException("incompatible syncClass");
		mRowId = UNASSIGNED_ID;
		mStatus = SyncEntity.STATUS_SYNCHRONIZED;
		copyFrom(entity);
	}


	protected ContactEntity() throws Exception
	{
		// nothing to do
	}


	public int getStatus()
	{
		return mStatus;
	}


	protected abstract boolean isCompatible(SyncEntity entity);

	private final static int FEATURES = 0;


	public boolean hasEntityFeatures(int features)
	{
		// Only a request for no features at all, that is 0, returns true.
		return features == FEATURES;
	}


	public void remove()
	{
		// Setting mModified as well makes isModified report the removal, so commit processes it.
		mRemoved = true;
		mModified = true;
	}


	public abstract boolean commit(ContactEditor editor) throws Exception;

	/**
	 * @return <code>true</code> if this {@link ContactEntity} has been changed since the last {@link #commit(ContactEditor)} and thus needs to be committed, <code>false</code> otherwise.
	 */
	public boolean isModified()
	{
		return mModified;
	}


	public boolean releaseUnusedResources()
	{
		return false;
	}


	public String getEntityTag()
	{
		return null;
	}


	public void setRemoteEntityTag(String source, String entityTag)
	{

	}


	public String getRemoteEntityTag(String source)
	{
		return null;
	}

}
