/*
 * Maps a phone data row to and from a SyncPhone entity that carries a number, a type code and a
 * custom label. An entity is loaded from the current cursor row, or built from a remote entity
 * through copyFrom, which marks it as modified. writeTo turns a pending change into an insert,
 * update or delete registered with the ContactEditor. Entities are paired by number through
 * getSyncType, and isSameValue then compares the type and the label.
 */
package org.dmfs.contacts.entity;

import android.content.ContentProviderOperation.Builder;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.contacts.ContactEditor;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncPhone;

public class PhoneEntity extends DataEntity implements SyncPhone
{

	public final static String MIMETYPE = CommonDataKinds.Phone.CONTENT_ITEM_TYPE;

	private String mPhone;
	private int mType;
	private String mCustomType;


	/**
	 * Load a {@link PhoneEntity} from the current row of the given cursor.
	 * 
	 * @throws Exception
	 */
	public PhoneEntity(Cursor cursor) throws Exception
	{
		if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE))))
		{
			throw new IOException("can not load contact");
		}
		id = cursor.getLong(cursor.getColumnIndex(Data._ID));
		mPhone = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
		mType = cursor.getInt(cursor.getColumnIndex(Phone.TYPE));

		// if the type is custom, we read the Custom Type label
		if (mType == Phone.TYPE_CUSTOM)
		{
			mCustomType = cursor.getString(cursor.getColumnIndex(Phone.LABEL));
		}
		else
		{
			// For types other than custom, the label is dropped even if the row has one, so
			// isSameValue compares null against the remote label.
			mCustomType = null;
		}
	}


	/**
	 * Create a new {@link PhoneEntity} from the given entity.
	 * 
	 * @throws Exception
	 */
	public PhoneEntity(SyncEntity entity) throws Exception
	{
		super(entity);
	}


	@Override
	protected boolean accepts(SyncEntity entity)
	{
		return (entity instanceof SyncPhone);
	}


	@Override
	public boolean writeTo(ContactEditor editor) throws IOException
	{

		boolean changed = false;
		if (modified || deleted)
		{
			if (deleted)
			{
				editor.deleteDataRow(id);
				changed = true;
				deleted = false;
				modified = false;
			}
			else
			{
				Builder builder;
				if (id == UNASSIGNED_ID)
				{
					builder = editor.newDataInsert();
				}
				else if (id == UNKNOWN_ID)
				{
					throw new IOException("can not update new entry");
				}
				else
				{
					builder = editor.newDataUpdate(id);
				}
				builder.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
				builder.withValue(Phone.NUMBER, mPhone);
				builder.withValue(Phone.TYPE, mType);
				// The label is written even when it is null, which clears any label left on an
				// updated row.
				builder.withValue(Phone.LABEL, mCustomType);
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
		mPhone = ((SyncPhone) entity).getNumber();
		mType = ((SyncPhone) entity).getTypeCode();
		mCustomType = ((SyncPhone) entity).getCustomType();
		modified = true;
	}


	@Override
	public String getSyncType()
	{
		// The key is the raw number string, so the same number formatted differently, for example
		// with and without spaces, counts as a different kind of entry.
		return "org.dmfs.sync.entities.contacts.SyncPhone:" + mPhone;
	}


	@Override
	public boolean isSameKind(SyncEntity entity)
	{
		return accepts(entity) && getSyncType().equals(entity.getSyncType());
	}


	@Override
	public boolean isSameValue(SyncEntity entity)
	{
		// Type codes are compared by value, and labels with TextUtils.equals, which treats two
		// nulls as equal.
		return isSameKind(entity) && mType == ((SyncPhone) entity).getTypeCode() && TextUtils.equals(mCustomType, ((SyncPhone) entity).getCustomType());
	}


	@Override
	public String getNumber()
	{
		return mPhone;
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
