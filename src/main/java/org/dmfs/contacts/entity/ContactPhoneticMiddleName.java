package org.dmfs.contacts.entity;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.contacts.ContactEditor;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncPhoneticMiddleName;

public class ContactPhoneticMiddleName extends ContactEntity implements SyncPhoneticMiddleName
{
	public final static String MIMETYPE = "vnd.android.cursor.item/name";
	private static final String TAG = "org.dmfs.contacts.entity.ContactPhoneticMiddleName";
	private String mPhoneticMiddleName;


	public ContactPhoneticMiddleName(Cursor cursor) throws Exception
	{
		// Only structured name rows are accepted. A row without a phonetic middle name throws, so
		// such rows produce no entity.
		if (MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE))))
		{
			mRowId = cursor.getLong(cursor.getColumnIndex(Data._ID));
			mPhoneticMiddleName = cursor.getString(cursor.getColumnIndex(StructuredName.PHONETIC_MIDDLE_NAME));
			if (TextUtils.isEmpty(mPhoneticMiddleName))
			{
				throw new IOException("no phonetic middle name");
			}
		}
		else
		{
			throw new IOException("can not load contact");
		}
	}


	public ContactPhoneticMiddleName(SyncEntity source) throws Exception
	{
		super(source);
	}


	@Override
	protected boolean isCompatible(SyncEntity entity)
	{
		return (entity instanceof SyncPhoneticMiddleName);
	}


	@Override
	public boolean commit(ContactEditor editor) throws Exception
	{
		boolean result = false;
		// Nothing is written while phonetic name sync is switched off, and the dirty flags then
		// stay set for a later commit.
		if (SyncAdapter.SYNC_PHONETIC_NAMES && (mModified || mRemoved))
		{
			ContentProviderOperation.Builder builder;
			if (mRemoved)
			{
				// Removal blanks only the phonetic middle name with an empty string instead of
				// deleting the row, because the structured name row also holds the other name
				// parts.
				builder = editor.getEntityBuilder(mRowId, "StructuredName");
				builder.withValue(StructuredName.PHONETIC_MIDDLE_NAME, "");
				editor.addEntityBuilder(builder);
				mRemoved = false;
				mModified = false;
				result = true;
			}
			else
			{
				// row id -1 means the entry has to be inserted, -2 means it is new and can't be updated
				if (mRowId == -1L)
				{
					builder = editor.getEntityBuilder("StructuredName");
				}
				else if (mRowId == -2L)
				{
					// Throwing here skips the flag reset below, so mModified stays set.
					throw new IOException("can not update new entry");
				}
				else
				{
					builder = editor.getEntityBuilder(mRowId, "StructuredName");
				}
				builder.withValue(ContactsContract.Data.MIMETYPE, MIMETYPE);
				builder.withValue(StructuredName.PHONETIC_MIDDLE_NAME, mPhoneticMiddleName);
				editor.addEntityBuilder(builder);
			}
			mModified = false;
			result = true;
		}
		return result;
	}


	@Override
	public void copyFrom(SyncEntity entity) throws Exception
	{
		// Throws ClassCastException unless isCompatible(entity) holds.
		mPhoneticMiddleName = ((SyncPhoneticMiddleName) entity).getPhoneticMiddleName();
		mModified = true;
	}


	@Override
	public String getSource()
	{
		return "org.dmfs.sync.entities.contacts.SyncPhoneticMiddleName";
	}


	@Override
	public boolean sourceEquals(SyncEntity entity) throws Exception
	{
		return isCompatible(entity) && getSource().equals(entity.getSource());
	}


	@Override
	public boolean isInSync(SyncEntity entity) throws Exception
	{
		// TextUtils.equals treats two nulls as equal, so an unset name on both sides counts as in
		// sync.
		return sourceEquals(entity) && TextUtils.equals(mPhoneticMiddleName, ((SyncPhoneticMiddleName) entity).getPhoneticMiddleName());
	}


	@Override
	public String getPhoneticMiddleName()
	{
		return mPhoneticMiddleName;
	}

}
