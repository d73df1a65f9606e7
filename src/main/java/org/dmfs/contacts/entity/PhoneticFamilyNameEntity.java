/*
 * Maps the phonetic family name column of a contact's structured name data row to a sync entity
 * and back. An entity is loaded from a provider cursor row or built from another sync entity.
 * copyFrom then takes over that entity's value and marks it modified, and writeTo later turns
 * pending changes into a content provider operation queued on the ContactEditor and clears the
 * flags. The id field steers writeTo: -1 makes an insert, -2 is refused, and any other value
 * updates that row.
 */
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
import org.dmfs.sync.entities.contacts.PhoneticLastNameData;

public class PhoneticFamilyNameEntity extends DataEntity implements PhoneticLastNameData
{
	public final static String MIMETYPE = "vnd.android.cursor.item/name";
	private static final String TAG = "org.dmfs.contacts.entity.PhoneticFamilyNameEntity";
	private String mPhoneticLastName;


	public PhoneticFamilyNameEntity(Cursor cursor) throws Exception
	{
		// Rows of any other mimetype are rejected with an IOException, so only structured name
		// rows become this entity.
		if (MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE))))
		{
			id = cursor.getLong(cursor.getColumnIndex(Data._ID));
			mPhoneticLastName = cursor.getString(cursor.getColumnIndex(StructuredName.PHONETIC_FAMILY_NAME));
			// A name row with a null or empty phonetic family name is rejected too, so an entity
			// loaded from the provider always holds a non-empty value.
			if (TextUtils.isEmpty(mPhoneticLastName))
			{
				throw new IOException("no phonetic last name");
			}
		}
		else
		{
			throw new IOException("can not load contact");
		}
	}


	public PhoneticFamilyNameEntity(SyncEntity source) throws Exception
	{
		super(source);
	}


	@Override
	protected boolean accepts(SyncEntity entity)
	{
		return (entity instanceof PhoneticLastNameData);
	}


	@Override
	public boolean writeTo(ContactEditor editor) throws IOException
	{
		boolean result = false;
		// When phonetic name sync is off or nothing is pending, nothing is queued and false is
		// returned; the flags stay set for a later call.
		if (SyncAdapter.syncPhoneticNames && (modified || deleted))
		{
			ContentProviderOperation.Builder builder;
			if (deleted)
			{
				// Deletion clears just this column by updating the shared name row instead of
				// removing it, so the row's other name columns keep their values.
				builder = editor.getBuilderWithId(id, "StructuredName");
				builder.withValue(StructuredName.PHONETIC_FAMILY_NAME, "");
				editor.registerBuilder(builder);
				deleted = false;
				modified = false;
				result = true;
			}
			else
			{
				// row id -1 means the entry has to be inserted, -2 means it is new and can't be updated
				if (id == -1L)
				{
					builder = editor.getBuilder("StructuredName");
				}
				else if (id == -2L)
				{
					// Throwing here skips the flag reset below, so modified stays set.
					throw new IOException("can not update new entry");
				}
				else
				{
					builder = editor.getBuilderWithId(id, "StructuredName");
				}
				// The mimetype is written on inserts and updates alike, so an inserted row is
				// typed as a structured name row.
				builder.withValue(ContactsContract.Data.MIMETYPE, MIMETYPE);
				builder.withValue(StructuredName.PHONETIC_FAMILY_NAME, mPhoneticLastName);
				editor.registerBuilder(builder);
			}
			modified = false;
			result = true;
		}
		return result;
	}


	@Override
	public void copyFrom(SyncEntity entity)
	{
		// Throws ClassCastException unless accepts(entity) holds.
		mPhoneticLastName = ((PhoneticLastNameData) entity).getPhoneticLastName();
		modified = true;
	}


	@Override
	public String getSyncType()
	{
		return "org.dmfs.sync.entities.contacts.SyncPhoneticLastName";
	}


	@Override
	public boolean isSameKind(SyncEntity entity)
	{
		return accepts(entity) && getSyncType().equals(entity.getSyncType());
	}


	@Override
	public boolean isSameValue(SyncEntity entity)
	{
		// TextUtils.equals counts two nulls as equal, but null and "" differ, so an entity holding
		// null never matches one holding an empty name.
		return isSameKind(entity) && TextUtils.equals(mPhoneticLastName, ((PhoneticLastNameData) entity).getPhoneticLastName());
	}


	@Override
	public String getPhoneticLastName()
	{
		return mPhoneticLastName;
	}

}
