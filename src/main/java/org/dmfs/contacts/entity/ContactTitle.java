package org.dmfs.contacts.entity;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.contacts.ContactEditor;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncTitle;

/**
 * A {@link ContactEntity} sub-class for job titles within a corporate environments or similar
 */
public class ContactTitle extends ContactEntity implements SyncTitle {
	private final static String TAG = "org.dmfs.contacts.entity.ContactTitle";

	public static final String MIMETYPE = "vnd.android.cursor.item/organization";
	private String mTitle;

	/**
	 * Organization rows use this mimetype for company data as well. A row without a title is
	 * rejected with IOException, so only rows with a title load here.
	 */
	public ContactTitle(Cursor cursor) throws Exception
	{
		// make sure this is the right entity
		if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE))))
		{
            throw new IOException("can not load contact");
		}

		mRowId = cursor.getLong(cursor.getColumnIndex(Data._ID));
		mTitle = cursor.getString(cursor.getColumnIndex(Organization.TITLE));
		if (TextUtils.isEmpty(mTitle))
		{
            throw new IOException("no title");
		}
	}
	
	public ContactTitle(SyncEntity syncTitle) throws Exception
	{
		super(syncTitle);
	}

	protected boolean isCompatible(SyncEntity syncTitle)
	{
		return syncTitle instanceof SyncTitle;
	}

	@Override
	public boolean commit(ContactEditor builder) throws Exception
	{
		if (!mModified && !mRemoved)
		{
			return false;
		}

		// Only the TITLE column is blanked and the row is kept, so other organization columns on
		// the same row stay as they are.
		if (mRemoved)
		{
			ContentProviderOperation.Builder entry = builder.getEntityBuilder(mRowId, MIMETYPE);
			entry.withValue(Organization.TITLE, "");
			builder.addEntityBuilder(entry);
			mRemoved = false;
			mModified = false;
			return true;
		}

		// insert or update
		ContentProviderOperation.Builder entry;
		// An id of -1 inserts a new row and -2 is refused. Any other id updates that row.
		if (mRowId == -1)
		{
			entry = builder.getEntityBuilder(MIMETYPE);
		}
		else if (mRowId == -2)
		{
            throw new IOException("can not update new entry");
		}
		else
		{
			entry = builder.getEntityBuilder(mRowId, MIMETYPE);
		}
		// insert user data
		entry.withValue(Data.MIMETYPE, MIMETYPE);

		entry.withValue(Organization.TITLE, mTitle);
		builder.addEntityBuilder(entry);
		mModified = false;
		return true;
	}

	@Override
	public void copyFrom(SyncEntity entity) throws Exception
	{
		// copy values from a sync entity, e.g. a card
		mTitle = ((SyncTitle) entity).getTitle();

		mModified = true;
	}

	public String getTitle()
	{
		return mTitle;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.dmfs.sync.entities.SyncEntity
	 */
	@Override
	public String getSource()
	{
		// The title is part of the source, so a changed title reads as a different entity. For
		// example, "Manager" gives "org.dmfs.sync.entities.contacts.SyncTitle:Manager". This is
		// why isInSync needs no further field check.
		return "org.dmfs.sync.entities.contacts.SyncTitle:" + mTitle;
	}

	@Override
	public boolean sourceEquals(SyncEntity syncEntity) throws Exception
	{
		return isCompatible(syncEntity) && getSource().equals(syncEntity.getSource());
	}

	@Override
	public boolean isInSync(SyncEntity syncEntity) throws Exception
	{
		return sourceEquals(syncEntity);
	}
}
