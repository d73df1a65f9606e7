/*
 * Holds a contact's job title, stored in the TITLE column of an Android organization data row, and
 * syncs it with SyncTitle entities. An instance is read from a Cursor or built from a sync entity
 * through the DataEntity constructor. copyFrom replaces the title and marks the entity modified,
 * and writeTo queues one builder on the ContactEditor. getSyncType embeds the title, so titles
 * match only by exact text.
 */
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
 * A {@link DataEntity} sub-class for job titles within a corporate environments or similar
 */
public class TitleEntity extends DataEntity implements SyncTitle {
	private final static String TAG = "org.dmfs.contacts.entity.TitleEntity";

	public static final String MIMETYPE = "vnd.android.cursor.item/organization";
	private String mTitle;

	/**
	 * Rejects rows of another MIME type, and organization rows whose title is null or empty, with
	 * IOException. An instance from a cursor therefore always carries a title.
	 */
	public TitleEntity(Cursor cursor) throws Exception
	{
		// make sure this is the right entity
		if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE))))
		{
            throw new IOException("can not load contact");
		}

		id = cursor.getLong(cursor.getColumnIndex(Data._ID));
		mTitle = cursor.getString(cursor.getColumnIndex(Organization.TITLE));
		if (TextUtils.isEmpty(mTitle))
		{
            throw new IOException("no title");
		}
	}
	
	public TitleEntity(SyncEntity syncTitle) throws Exception
	{
		super(syncTitle);
	}

	protected boolean accepts(SyncEntity syncTitle)
	{
		return syncTitle instanceof SyncTitle;
	}

	@Override
	public boolean writeTo(ContactEditor builder) throws IOException
	{
		if (!modified && !deleted)
		{
			return false;
		}

		// Deletion blanks only the title column of the existing organization row, leaving the row
		// and its other columns in place.
		if (deleted)
		{
			ContentProviderOperation.Builder entry = builder.getBuilderWithId(id, MIMETYPE);
			entry.withValue(Organization.TITLE, "");
			builder.registerBuilder(entry);
			deleted = false;
			modified = false;
			return true;
		}

		// insert or update
		ContentProviderOperation.Builder entry;
		// An id of -1 requests an insert builder and -2 is refused with IOException; any other id
		// updates that row.
		if (id == -1)
		{
			entry = builder.getBuilder(MIMETYPE);
		}
		else if (id == -2)
		{
            throw new IOException("can not update new entry");
		}
		else
		{
			entry = builder.getBuilderWithId(id, MIMETYPE);
		}
		// insert user data
		entry.withValue(Data.MIMETYPE, MIMETYPE);

		entry.withValue(Organization.TITLE, mTitle);
		builder.registerBuilder(entry);
		modified = false;
		return true;
	}

	@Override
	public void copyFrom(SyncEntity entity)
	{
		// copy values from a sync entity, e.g. a card
		mTitle = ((SyncTitle) entity).getTitle();

		modified = true;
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
	public String getSyncType()
	{
		// Example: the title "Engineer" yields
		// "org.dmfs.sync.entities.contacts.SyncTitle:Engineer", and a null title yields the suffix
		// "null".
		return "org.dmfs.sync.entities.contacts.SyncTitle:" + mTitle;
	}

	@Override
	public boolean isSameKind(SyncEntity syncEntity)
	{
		return accepts(syncEntity) && getSyncType().equals(syncEntity.getSyncType());
	}

	/**
	 * A title has no field beyond the text already compared in isSameKind, so the same kind means
	 * the same value.
	 */
	@Override
	public boolean isSameValue(SyncEntity syncEntity)
	{
		return isSameKind(syncEntity);
	}
}
