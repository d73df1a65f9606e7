package org.dmfs.contacts.entity;

import android.database.Cursor;
import android.provider.ContactsContract.Groups;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.contacts.GroupEditor;
import org.dmfs.logging.Logger;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncDisplayName;

/**
 * Creates a DisplayName for a group
 */

public class GroupDisplayName implements SyncDisplayName {
	/**
	 * This is not a ContactEntity. It keeps its own flags and status and commits the group title
	 * through a GroupEditor.
	 */
	private final static String TAG = "org.dmfs.contacts.entity.GroupDisplayName";

	/**
	 * The status stays 5 for names loaded from a cursor; the sync-entity constructor sets it to 6.
	 */
	protected int mStatus = 5;

	protected boolean mModified = false;
	protected boolean mRemoved = false;
	private String mDisplayName;

	public GroupDisplayName(Cursor cursor)
	{
		mDisplayName = cursor.getString(cursor.getColumnIndex(Groups.TITLE));
	}
	
	/**
	 * Throws IOException for anything that is not a SyncDisplayName. Otherwise it copies the
	 * entity, which marks the name modified.
	 */
	public GroupDisplayName(SyncEntity syncDisplayName) throws Exception
	{
		if (isCompatible(syncDisplayName))
		{
			mStatus = 6;
			copyFrom(syncDisplayName);
            Logger.v(TAG, "Copied GroupDisplayName  "+mDisplayName);
		}
		else
		{
            throw new IOException("incompatible syncClass");
		}

	}

	protected boolean isCompatible(SyncEntity syncDisplayName)
	{
		return syncDisplayName instanceof SyncDisplayName;
	}

	public boolean commit(GroupEditor builder) throws Exception
	{
		// remove() sets only mRemoved, so this check has to include it or a removal would never be
		// committed.
		if (!mModified && !mRemoved)
		{
			return false;
		}

		if (mRemoved)
		{
			// since displayName is a not null column, we can only clear the field here
			builder.setDisplayName("");
			mRemoved = false;
			mModified = false;
			return true;
		}
		else
		{
			builder.setDisplayName(mDisplayName);
		}
		mModified = false;
		return true;
	}

	@Override
	public void copyFrom(SyncEntity entity) throws Exception
	{
		// copy values from a sync entity, e.g. a card
		mDisplayName = ((SyncDisplayName) entity).getDisplayName();
		mModified = true;
	}

	public void remove()
	{
		mRemoved = true;
	}

	@Override
	public boolean hasEntityFeatures(int requestedFeatures)
	{
		// Returns false for every request, including a request for zero features.
		return false; // no features are available for display names
	}

	@Override
	public String getEntityTag()
	{
		return null; // no entity tags for display names
	}

	@Override
	public String getRemoteEntityTag(String account)
	{
		return null; // there is nothing to sync for display names, so there can't be entity tags
	}

	@Override
	public void setRemoteEntityTag(String account, String tag) throws Exception
	{
		// there is nothing to sync for display names, so there can't be entity tags. Do nothing here
	}

	@Override
	public int getStatus()
	{
		return mStatus;
	}

	public String getDisplayName()
	{
		return mDisplayName;
	}

	@Override
	public String getSource()
	{
		return "org.dmfs.sync.entities.contacts.SyncDisplayName";
	}

	@Override
	public boolean sourceEquals(SyncEntity syncEntity) throws Exception
	{
		return isCompatible(syncEntity) && getSource().equals(syncEntity.getSource());
	}

	@Override
	public boolean isInSync(SyncEntity syncEntity) throws Exception
	{
		return sourceEquals(syncEntity) && TextUtils.equals(mDisplayName, ((SyncDisplayName) syncEntity).getDisplayName());
	}

	@Override
	public boolean releaseUnusedResources()
	{
		// nothing to release
		return false;
	}
}
