/*
 * Maps the phonetic given name field of a structured name data row to and from a
 * PhoneticFirstNameData sync entity. The cursor constructor rejects rows of another mimetype and
 * rows with an empty phonetic given name. The sync-entity constructor copies the value through
 * copyFrom and flags it as modified. writeTo does nothing while SyncAdapter.syncPhoneticNames is
 * false. Otherwise it writes only this one column to the structured name row. Deletion blanks that
 * column rather than dropping the shared row.
 */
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
import org.dmfs.sync.entities.contacts.PhoneticFirstNameData;

public class PhoneticGivenNameEntity extends DataEntity implements PhoneticFirstNameData
{
	private final static String TAG = "org.dmfs.contacts.entity.PhoneticGivenNameEntity";

	public final static String MIMETYPE = CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;

	private String mPhoneticFirstName;


	public PhoneticGivenNameEntity(Cursor cursor) throws Exception
	{
		if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE))))
		{
			throw new IOException("can not load contact");
		}
		id = cursor.getLong(cursor.getColumnIndex(Data._ID));
		mPhoneticFirstName = cursor.getString(cursor.getColumnIndex(StructuredName.PHONETIC_GIVEN_NAME));

		// Throwing on a null or empty value means that a structured name row without a phonetic
		// given name produces no entity of this kind.
		if (TextUtils.isEmpty(mPhoneticFirstName))
			throw new IOException("no phonetic first name");

	}


	public PhoneticGivenNameEntity(SyncEntity entity) throws Exception
	{
		super(entity);
	}


	@Override
	protected boolean accepts(SyncEntity entity)
	{
		return (entity instanceof PhoneticFirstNameData);
	}


	@Override
	public boolean writeTo(ContactEditor editor) throws IOException
	{
		// Returning false leaves the flags set, so the change is still pending if the setting is
		// turned on later.
		if (!SyncAdapter.syncPhoneticNames)
			return false;
		boolean changed = false;
		if (modified || deleted)
		{
			if (deleted)
			{
				// In every branch here, builders come from the editor under the key
				// StructuredName, and only the phonetic given name is set on them.
				Builder subBuilder = editor.getBuilderWithId(id, "StructuredName").withValue(StructuredName.PHONETIC_GIVEN_NAME, "");
				editor.registerBuilder(subBuilder);
				changed = true;
				deleted = false;
				modified = false;
			}
			else
			{
				Builder builder;
				if (id == UNASSIGNED_ID)
				{
					builder = editor.getBuilder("StructuredName");
				}
				else if (id == UNKNOWN_ID)
				{
					throw new IOException("can not update new entry");
				}
				else
				{
					builder = editor.getBuilderWithId(id, "StructuredName");
				}
				builder.withValue(Data.MIMETYPE, MIMETYPE);
				builder.withValue(StructuredName.PHONETIC_GIVEN_NAME, mPhoneticFirstName);
				editor.registerBuilder(builder);
				changed = true;
				modified = false;
			}
		}
		return changed;
	}


	@Override
	public void copyFrom(SyncEntity entity)
	{
		mPhoneticFirstName = ((PhoneticFirstNameData) entity).getPhoneticFirstName();
		modified = true;

	}


	@Override
	public String getSyncType()
	{
		return "org.dmfs.sync.entities.contacts.SyncPhoneticFirstName";
	}


	@Override
	public boolean isSameKind(SyncEntity entity)
	{
		return accepts(entity) && getSyncType().equals(entity.getSyncType());
	}


	@Override
	public boolean isSameValue(SyncEntity entity)
	{
		return isSameKind(entity) && TextUtils.equals(mPhoneticFirstName, ((PhoneticFirstNameData) entity).getPhoneticFirstName());
	}


	@Override
	public String getPhoneticFirstName()
	{
		return mPhoneticFirstName;
	}

}
