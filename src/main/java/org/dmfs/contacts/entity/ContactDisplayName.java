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

/**
 * A contact's display name, taken from its structured name row and matched against a
 * SyncDisplayName.
 */
public class ContactDisplayName extends ContactEntity implements SyncDisplayName
{
	private final static String	TAG = "org.dmfs.contacts.entity.ContactDisplayName";
	public final static String MIMETYPE = "vnd.android.cursor.item/name";
	
	private String mDisplayName;

	
	public ContactDisplayName(Cursor cursor) throws Exception
	{
		if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE))))
		{
			throw new IOException("can not load contact");
		}
		
		mRowId = cursor.getLong(cursor.getColumnIndex(Data._ID));
		mDisplayName = cursor.getString(cursor.getColumnIndex(StructuredName.DISPLAY_NAME));
		if (TextUtils.isEmpty(mDisplayName))
		{
			// if the display name is empty, we create a combination from given name and family name
			mDisplayName =
				cursor.getString(cursor.getColumnIndex(StructuredName.GIVEN_NAME)) + cursor.getString(cursor.getColumnIndex(StructuredName.FAMILY_NAME));
		}
	}


	public ContactDisplayName(SyncEntity e) throws Exception
	{
		super(e);
	}


	@Override
	protected boolean isCompatible(SyncEntity entity)
	{
		return entity instanceof SyncDisplayName;
	}


	/**
	 * There is no early return here: an operation is queued and true is returned even when nothing
	 * changed.
	 */
	@Override
	public boolean commit(ContactEditor editor) throws Exception
	{
		if (mRemoved)
		{
			// can't remove a display name, but we set it to an empty string instead
			ContentProviderOperation.Builder entityBuilder = editor.getEntityBuilder(mRowId, "StructuredName");
			// Blanks the name on the existing row; the mimetype isn't written on this path.
			entityBuilder.withValue(StructuredName.DISPLAY_NAME, "");
			editor.addEntityBuilder(entityBuilder);
			mRemoved = false;
			mModified = false;
		}
		else
		{
			ContentProviderOperation.Builder entityBuilder;
			// -1 marks a new row, -2 a new row that can't be updated
			if (mRowId == -1L)
			{
				entityBuilder = editor.getEntityBuilder("StructuredName");
			}
			else if (mRowId == -2L)
			{
				throw new IOException("can not update new entry");
			}
			else
			{
				entityBuilder = editor.getEntityBuilder(mRowId, "StructuredName");
			}
			entityBuilder.withValue(Data.MIMETYPE, MIMETYPE);
			entityBuilder.withValue(StructuredName.DISPLAY_NAME, mDisplayName);
			editor.addEntityBuilder(entityBuilder);
			mModified = false;
		}
		return true;
	}


	@Override
	public void copyFrom(SyncEntity entity) throws Exception
	{
		// A null name is taken as is and still marks the row modified.
		mDisplayName = ((SyncDisplayName) entity).getDisplayName();
		mModified = true;
	}

	@Override
	public String getSource()
	{
		// The source is only the class name, so the name text itself is compared in isInSync.
		return SyncDisplayName.class.getName();
	}


	@Override
	public boolean sourceEquals(SyncEntity entity) throws Exception
	{
		return isCompatible(entity) && getSource().equals(entity.getSource());
	}


	@Override
	public boolean isInSync(SyncEntity entity) throws Exception
	{
		// TextUtils.equals counts two null names as equal.
		return sourceEquals(entity) && TextUtils.equals(mDisplayName, ((SyncDisplayName) entity).getDisplayName());
	}

	@Override
	public String getDisplayName()
	{
		return mDisplayName;
	}
}
