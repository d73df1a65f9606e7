package org.dmfs.contacts.entity;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.contacts.ContactEditor;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncUrl;

/**
 * A {@link ContactEntity} sub-class for Websites
 */
public class ContactWebsite extends ContactEntity implements SyncUrl {
	private final static String TAG = "org.dmfs.contacts.entity.ContactWebsite";

	public static final String MIMETYPE = "vnd.android.cursor.item/website";

	private String mUrl;
	private int mType;
	private String mCustomType;

	public ContactWebsite(Cursor cursor) throws Exception
	{
		// make sure this is the right entity
		if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE))))
		{
            throw new IOException("can not load contact");
		}

		mRowId = cursor.getLong(cursor.getColumnIndex(Data._ID));

		mUrl = cursor.getString(cursor.getColumnIndex(Website.URL));
		mType = cursor.getInt(cursor.getColumnIndex(Website.TYPE));
		// the label is only used for custom types
		if (mType == Website.TYPE_CUSTOM)
		{
			mCustomType = cursor.getString(cursor.getColumnIndex(Website.LABEL));
		}
		else
		{
			// For non-custom types the label stays null. Commit writes it to LABEL, which clears
			// any earlier label when a row is updated.
			mCustomType = null;
		}
	}
	
	public ContactWebsite(SyncEntity syncUrl) throws Exception
	{
		super(syncUrl);
	}

	protected boolean isCompatible(SyncEntity syncUrl)
	{
		return syncUrl instanceof SyncUrl;
	}

	@Override
	public boolean commit(ContactEditor builder) throws Exception
	{
		if (!mModified && !mRemoved)
		{
			return false;
		}
		// A website row is deleted outright, unlike names and titles, which are blanked.
		if (mRemoved)
		{
			builder.deleteEntity(mRowId);
			mRemoved = false;
			mModified = false;
			return true;
		}

		// insert or update
		ContentProviderOperation.Builder entry;
		// An id of -1 inserts, -2 is refused, and anything else updates the existing row.
		if (mRowId == -1)
		{
			entry = builder.getEntityBuilder();
		}
		else if (mRowId == -2)
		{
            throw new IOException("can not update new entry");
		}
		else
		{
			entry = builder.getEntityBuilder(mRowId);
		}
		// insert user data
		entry.withValue(Data.MIMETYPE, MIMETYPE);

		entry.withValue(Website.URL, mUrl);
		entry.withValue(Website.TYPE, mType);
		entry.withValue(Website.LABEL, mCustomType);
		builder.addEntityBuilder(entry);
		mModified = false;
		return true;
	}

	@Override
	public void copyFrom(SyncEntity entity) throws Exception
	{
		// copy values from a sync entity, e.g. a card
		mUrl = ((SyncUrl) entity).getUrl();
		mType = ((SyncUrl) entity).getType();
		mCustomType = ((SyncUrl) entity).getCustomType();

		mModified = true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.dmfs.sync.entities.SyncEntity
	 */
	@Override
	public String getSource()
	{
		// The URL is appended with no separator, so the source is the type name followed directly
		// by the URL. A different URL counts as a different entity.
		return "org.dmfs.sync.entities.contacts.SyncUrl" + mUrl;
	}

	@Override
	public boolean sourceEquals(SyncEntity syncEntity) throws Exception
	{
		return isCompatible(syncEntity) && getSource().equals(syncEntity.getSource());
	}

	@Override
	public boolean isInSync(SyncEntity syncEntity) throws Exception
	{
		// The URL is already compared through sourceEquals, so only the type and the custom label
		// remain. A null label and an empty one do not match.
		return sourceEquals(syncEntity)
				&& mType == ((SyncUrl) syncEntity).getType()
				&& TextUtils.equals(mCustomType, ((SyncUrl) syncEntity).getCustomType());
	}

	@Override
	public String getUrl()
	{
		return mUrl;
	}

	@Override
	public int getType()
	{
		return mType;
	}

	@Override
	public String getCustomType()
	{
		return mCustomType;
	}
}
