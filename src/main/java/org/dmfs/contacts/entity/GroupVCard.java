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

public class GroupVCard implements SyncDisplayName {
	/**
	 * This is not a DataEntity. It keeps its own flags and status and commits the group title
	 * through a GroupEditor.
	 */
	private final static String TAG = "org.dmfs.contacts.entity.GroupDisplayName";

	/**
	 * The status stays 5 for names loaded from a cursor; the sync-entity constructor sets it to 6.
	 */
	protected int mStatus = SyncEntity.STATUS_UNKNOWN;

	protected boolean mModified = false;
	protected boolean mRemoved = false;
	private String mDisplayName;

	public GroupVCard(Cursor cursor)
	{
		mDisplayName = cursor.getString(cursor.getColumnIndex(Groups.TITLE));
	}
	
	/**
	 * Throws IOException for anything that is not a SyncDisplayName. Otherwise it copies the
	 * entity, which marks the name modified.
	 */
	public GroupVCard(SyncEntity syncDisplayName) throws IOException
	{
		if (isCompatible(syncDisplayName))
		{
			mStatus = SyncEntity.STATUS_SYNCHRONIZED;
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

	public boolean writeTo(GroupEditor builder) throws IOException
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
	public void copyFrom(SyncEntity entity)
	{
		// copy values from a sync entity, e.g. a card
		mDisplayName = ((SyncDisplayName) entity).getDisplayName();
		mModified = true;
	}

	public void markDeleted()
	{
		mRemoved = true;
	}

	@Override
	public boolean isFlagClear(int requestedFeatures)
	{
		// Returns false for every request, including a request for zero features.
		return false; // no features are available for display names
	}

	@Override
	public boolean isClean()
	{
		return !mModified && !mRemoved;
	}

	@Override
	public String getAlternateId()
	{
		return null; // display names have no second id
	}

	@Override
	public String getGroupKey()
	{
		return null;
	}

	@Override
	public int getStatus()
	{
		return mStatus;
	}

	@Override
	public String getDisplayName()
	{
		return mDisplayName;
	}

	@Override
	public String getSyncType()
	{
		return "org.dmfs.sync.entities.contacts.SyncDisplayName";
	}

	@Override
	public boolean isSameKind(SyncEntity syncEntity)
	{
		return isCompatible(syncEntity) && getSyncType().equals(syncEntity.getSyncType());
	}

	@Override
	public boolean isSameValue(SyncEntity syncEntity)
	{
		return isSameKind(syncEntity) && TextUtils.equals(mDisplayName, ((SyncDisplayName) syncEntity).getDisplayName());
	}

}
