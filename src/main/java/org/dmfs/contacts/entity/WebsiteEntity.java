/*
 * Holds one website entry of a contact (URL, type code and custom label) and syncs it with SyncUrl
 * entities. Values come from a Cursor row or, through copyFrom, from a sync entity, which also
 * marks the entity modified. writeTo then deletes, inserts or updates the data row through the
 * ContactEditor. Entries are keyed by URL: getSyncType embeds it, and isSameValue then compares
 * the type and the label.
 */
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
 * A {@link DataEntity} sub-class for Websites
 */
public class WebsiteEntity extends DataEntity implements SyncUrl {
	private final static String TAG = "org.dmfs.contacts.entity.WebsiteEntity";

	public static final String MIMETYPE = "vnd.android.cursor.item/website";

	private String mUrl;
	private int mType;
	private String mCustomType;

	public WebsiteEntity(Cursor cursor) throws Exception
	{
		// make sure this is the right entity
		if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE))))
		{
            throw new IOException("can not load contact");
		}

		id = cursor.getLong(cursor.getColumnIndex(Data._ID));

		mUrl = cursor.getString(cursor.getColumnIndex(Website.URL));
		// For types other than TYPE_CUSTOM the label is forced to null even if the row stores one.
		// isSameValue therefore compares null labels for those types.
		mType = cursor.getInt(cursor.getColumnIndex(Website.TYPE));
		// the label is only used for custom types
		if (mType == Website.TYPE_CUSTOM)
		{
			mCustomType = cursor.getString(cursor.getColumnIndex(Website.LABEL));
		}
		else
		{
			mCustomType = null;
		}
	}
	
	public WebsiteEntity(SyncEntity syncUrl) throws Exception
	{
		super(syncUrl);
	}

	protected boolean accepts(SyncEntity syncUrl)
	{
		return syncUrl instanceof SyncUrl;
	}

	@Override
	public boolean writeTo(ContactEditor builder) throws IOException
	{
		if (!modified && !deleted)
		{
			return false;
		}
		// Unlike a blanked title, a removed website deletes its whole data row by id.
		if (deleted)
		{
			builder.deleteDataRow(id);
			deleted = false;
			modified = false;
			return true;
		}

		// insert or update
		ContentProviderOperation.Builder entry;
		// An id of -1 requests an insert and -2 is refused with IOException; any other id updates
		// that row.
		if (id == -1)
		{
			entry = builder.newDataInsert();
		}
		else if (id == -2)
		{
            throw new IOException("can not update new entry");
		}
		else
		{
			entry = builder.newDataUpdate(id);
		}
		// insert user data
		entry.withValue(Data.MIMETYPE, MIMETYPE);

		entry.withValue(Website.URL, mUrl);
		entry.withValue(Website.TYPE, mType);
		// LABEL is written even when it is null, which clears any label stored on an updated row.
		entry.withValue(Website.LABEL, mCustomType);
		builder.registerBuilder(entry);
		modified = false;
		return true;
	}

	/**
	 * The custom type is taken as the source gives it, without the TYPE_CUSTOM check that the
	 * cursor constructor applies.
	 */
	@Override
	public void copyFrom(SyncEntity entity)
	{
		// copy values from a sync entity, e.g. a card
		mUrl = ((SyncUrl) entity).getUrl();
		mType = ((SyncUrl) entity).getTypeCode();
		mCustomType = ((SyncUrl) entity).getCustomType();

		modified = true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.dmfs.sync.entities.SyncEntity
	 */
	@Override
	public String getSyncType()
	{
		// The URL is appended with no separator: URL "x" yields
		// "org.dmfs.sync.entities.contacts.SyncUrlx". Only equal URLs share a kind.
		return "org.dmfs.sync.entities.contacts.SyncUrl" + mUrl;
	}

	@Override
	public boolean isSameKind(SyncEntity syncEntity)
	{
		return accepts(syncEntity) && getSyncType().equals(syncEntity.getSyncType());
	}

	/**
	 * Example: the same URL with a different type code passes isSameKind but fails here, and so
	 * does a matching type with a differing label.
	 */
	@Override
	public boolean isSameValue(SyncEntity syncEntity)
	{
		return isSameKind(syncEntity)
				&& mType == ((SyncUrl) syncEntity).getTypeCode()
				&& TextUtils.equals(mCustomType, ((SyncUrl) syncEntity).getCustomType());
	}

	@Override
	public String getUrl()
	{
		return mUrl;
	}

	@Override
	public int getTypeCode()
	{
		return mType;
	}

	@Override
	public String getCustomType()
	{
		return mCustomType;
	}
}
