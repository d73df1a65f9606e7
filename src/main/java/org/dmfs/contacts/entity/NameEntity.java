/*
 * Wraps a contact's structured-name row, but keeps only a display name. When the row has no
 * display name, one is built from the given and family names. The name is loaded from a cursor or
 * copied from a SyncDisplayName, and compared with TextUtils.equals. Unlike the other entities,
 * writeTo gets its builders from ContactEditor by the kind "StructuredName", and a delete only
 * blanks the display name. Every SyncDisplayName is the same kind, so matching depends on the name
 * text alone.
 */
package org.dmfs.contacts.entity;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.contacts.ContactEditor;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncDisplayName;

public class NameEntity extends DataEntity implements SyncDisplayName
{
	private final static String	TAG = "org.dmfs.contacts.entity.NameEntity";
	public final static String MIMETYPE = "vnd.android.cursor.item/name";
	
	private String mDisplayName;

	
	public NameEntity(Cursor cursor) throws Exception
	{
		if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE))))
		{
			throw new IOException("can not load contact");
		}
		
		id = cursor.getLong(cursor.getColumnIndex(Data._ID));
		mDisplayName = cursor.getString(cursor.getColumnIndex(StructuredName.DISPLAY_NAME));
		// For example, given "Ann" with family "Lee" gives "Ann Lee", given "Ann" with an empty
		// family name gives "Ann", and an empty given name yields the family name as it is, which
		// may be null.
		if (TextUtils.isEmpty(mDisplayName))
		{
			// if the display name is empty, we create a combination from given name and family name
			String givenName = cursor.getString(cursor.getColumnIndex(StructuredName.GIVEN_NAME));
			String familyName = cursor.getString(cursor.getColumnIndex(StructuredName.FAMILY_NAME));
			mDisplayName =
				TextUtils.isEmpty(givenName) ? familyName : TextUtils.isEmpty(familyName) ? givenName : givenName + " " + familyName;
		}
	}


	public NameEntity(SyncEntity e) throws Exception
	{
		super(e);
	}


	@Override
	protected boolean accepts(SyncEntity entity)
	{
		return entity instanceof SyncDisplayName;
	}


	/**
	 * An existing row that was neither modified nor deleted is left alone and false is returned.
	 */
	@Override
	public boolean writeTo(ContactEditor editor) throws IOException
	{
		// Only an existing row that is unchanged is skipped. An unmodified entity with a negative
		// id still proceeds, so -1 queues a new row and -2 throws.
		if (!modified && !deleted && id >= 0)
		{
			return false;
		}
		if (deleted)
		{
			// can't remove a display name, but we set it to an empty string instead
			ContentProviderOperation.Builder entityBuilder = editor.getBuilderWithId(id, "StructuredName");
			// The row stays in place with an empty display name, because the builder is an update
			// by id rather than a delete.
			entityBuilder.withValue(StructuredName.DISPLAY_NAME, "");
			editor.registerBuilder(entityBuilder);
			deleted = false;
			modified = false;
		}
		else
		{
			ContentProviderOperation.Builder entityBuilder;
			// -1 marks a new row, -2 a new row that can't be updated
			if (id == -1L)
			{
				// A new row gets a builder keyed only by kind, with no id.
				entityBuilder = editor.getBuilder("StructuredName");
			}
			else if (id == -2L)
			{
				throw new IOException("can not update new entry");
			}
			else
			{
				entityBuilder = editor.getBuilderWithId(id, "StructuredName");
			}
			entityBuilder.withValue(Data.MIMETYPE, MIMETYPE);
			entityBuilder.withValue(StructuredName.DISPLAY_NAME, mDisplayName);
			editor.registerBuilder(entityBuilder);
			// Only modified is cleared here. The deleted flag was already false on this path.
			modified = false;
		}
		return true;
	}


	@Override
	public void copyFrom(SyncEntity entity)
	{
		// The entity is cast without a check, and a null name is stored as is and marks the row
		// modified.
		mDisplayName = ((SyncDisplayName) entity).getDisplayName();
		modified = true;
	}

	@Override
	public String getSyncType()
	{
		return "org.dmfs.sync.entities.contacts.SyncDisplayName";
	}


	@Override
	public boolean isSameKind(SyncEntity entity)
	{
		return accepts(entity) && getSyncType().equals(entity.getSyncType());
	}


	@Override
	public boolean isSameValue(SyncEntity entity)
	{
		// TextUtils.equals treats two null names as equal, so an empty name can still match.
		return isSameKind(entity) && TextUtils.equals(mDisplayName, ((SyncDisplayName) entity).getDisplayName());
	}

	@Override
	public String getDisplayName()
	{
		return mDisplayName;
	}
}
