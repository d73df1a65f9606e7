package org.dmfs.contacts.entity;

import android.content.ContentProviderOperation.Builder;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.contacts.ContactEditor;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncPhoneticFirstName;

public class ContactPhoneticFirstName extends ContactEntity implements SyncPhoneticFirstName
{
	private final static String TAG = "org.dmfs.contacts.entity.ContactPhoneticFirstName";

	/**
	 * Stored in the structured name row, which also holds the other parts of the name.
	 */
	public final static String MIMETYPE = CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;

	private String mPhoneticFirstName;


	public ContactPhoneticFirstName(Cursor cursor) throws Exception
	{
		if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE))))
		{
			throw new IOException("can not load contact");
		}
		mRowId = cursor.getLong(cursor.getColumnIndex(Data._ID));
		mPhoneticFirstName = cursor.getString(cursor.getColumnIndex(StructuredName.PHONETIC_GIVEN_NAME));

		// A name row without a phonetic given name does not load as this entity.
		if (TextUtils.isEmpty(mPhoneticFirstName))
			throw new IOException("no phonetic first name");

	}


	public ContactPhoneticFirstName(SyncEntity entity) throws Exception
	{
		super(entity);
	}


	@Override
	protected boolean isCompatible(SyncEntity entity)
	{
		return (entity instanceof SyncPhoneticFirstName);
	}


	@Override
	public boolean commit(ContactEditor editor) throws Exception
	{
		// With phonetic name sync off nothing is written and the flags stay set, so the changes
		// remain pending.
		if (!SyncAdapter.SYNC_PHONETIC_NAMES)
			return false;
		boolean changed = false;
		if (mModified || mRemoved)
		{
			if (mRemoved)
			{
				// Removal only blanks this column, because the row holds the other name parts as
				// well.
				Builder subBuilder = editor.getEntityBuilder(mRowId, "StructuredName").withValue(StructuredName.PHONETIC_GIVEN_NAME, "");
				editor.addEntityBuilder(subBuilder);
				changed = true;
				mRemoved = false;
				mModified = false;
			}
			else
			{
				Builder builder;
				if (mRowId == UNASSIGNED_ID)
				{
					builder = editor.getEntityBuilder("StructuredName");
				}
				else if (mRowId == UNKNOWN_ID)
				{
					throw new IOException("can not update new entry");
				}
				else
				{
					builder = editor.getEntityBuilder(mRowId, "StructuredName");
				}
				builder.withValue(Data.MIMETYPE, MIMETYPE);
				builder.withValue(StructuredName.PHONETIC_GIVEN_NAME, mPhoneticFirstName);
				editor.addEntityBuilder(builder);
				changed = true;
				mModified = false;
			}
		}
		return changed;
	}


	@Override
	public void copyFrom(SyncEntity entity) throws Exception
	{
		mPhoneticFirstName = ((SyncPhoneticFirstName) entity).getPhoneticFirstName();
		mModified = true;

	}


	@Override
	public String getSource()
	{
		// The source is constant, so any phonetic first name matches. The value itself is compared
		// in isInSync.
		return "org.dmfs.sync.entities.contacts.SyncPhoneticFirstName";
	}


	@Override
	public boolean sourceEquals(SyncEntity entity) throws Exception
	{
		return isCompatible(entity) && getSource().equals(entity.getSource());
	}


	@Override
	public boolean isInSync(SyncEntity entity) throws Exception
	{
		// TextUtils.equals treats two null names as equal.
		return sourceEquals(entity) && TextUtils.equals(mPhoneticFirstName, ((SyncPhoneticFirstName) entity).getPhoneticFirstName());
	}


	@Override
	public String getPhoneticFirstName()
	{
		return mPhoneticFirstName;
	}

}
