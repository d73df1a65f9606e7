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

public class ContactPhone extends ContactEntity implements SyncPhone
{

	public final static String MIMETYPE = CommonDataKinds.Phone.CONTENT_ITEM_TYPE;

	private String mPhone;
	private int mType;
	private String mCustomType;


	/**
	 * Load a {@link ContactPhone} from the current row of the given cursor.
	 * 
	 * @throws Exception
	 */
	public ContactPhone(Cursor cursor) throws Exception
	{
		if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE))))
		{
			throw new IOException("can not load contact");
		}
		mRowId = cursor.getLong(cursor.getColumnIndex(Data._ID));
		mPhone = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
		mType = cursor.getInt(cursor.getColumnIndex(Phone.TYPE));

		// if the type is custom, we read the Custom Type label
		if (mType == Phone.TYPE_CUSTOM)
		{
			mCustomType = cursor.getString(cursor.getColumnIndex(Phone.LABEL));
		}
		else
		{
			// Non-custom types carry no label, so any label left in the row is ignored on load.
			mCustomType = null;
		}
	}


	/**
	 * Create a new {@link ContactPhone} from the given entity.
	 * 
	 * @throws Exception
	 */
	public ContactPhone(SyncEntity entity) throws Exception
	{
		super(entity);
	}


	@Override
	protected boolean isCompatible(SyncEntity entity)
	{
		return (entity instanceof SyncPhone);
	}


	/**
	 * Deletes, inserts or updates according to the flags and the row id, and returns whether an
	 * operation was queued.
	 */
	@Override
	public boolean commit(ContactEditor editor) throws Exception
	{

		boolean changed = false;
		if (mModified || mRemoved)
		{
			if (mRemoved)
			{
				editor.deleteEntity(mRowId);
				changed = true;
				mRemoved = false;
				mModified = false;
			}
			else
			{
				Builder builder;
				if (mRowId == UNASSIGNED_ID)
				{
					builder = editor.getEntityBuilder();
				}
				else if (mRowId == UNKNOWN_ID)
				{
					throw new IOException("can not update new entry");
				}
				else
				{
					builder = editor.getEntityBuilder(mRowId);
				}
				builder.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
				builder.withValue(Phone.NUMBER, mPhone);
				builder.withValue(Phone.TYPE, mType);
				// The label is written even when null, so no label from an earlier custom type
				// stays in the row.
				builder.withValue(Phone.LABEL, mCustomType);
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
		mPhone = ((SyncPhone) entity).getNumber();
		mType = ((SyncPhone) entity).getType();
		mCustomType = ((SyncPhone) entity).getCustomType();
		mModified = true;
	}


	@Override
	public String getSource()
	{
		// The number alone is the source. A change of type or label still matches and is caught by
		// isInSync.
		return "org.dmfs.sync.entities.contacts.SyncPhone:" + mPhone;
	}


	@Override
	public boolean sourceEquals(SyncEntity entity) throws Exception
	{
		return isCompatible(entity) && getSource().equals(entity.getSource());
	}


	@Override
	public boolean isInSync(SyncEntity entity) throws Exception
	{
		// The custom type is null for non-custom types, and TextUtils.equals treats two nulls as
		// equal.
		return sourceEquals(entity) && mType == ((SyncPhone) entity).getType() && TextUtils.equals(mCustomType, ((SyncPhone) entity).getCustomType());
	}


	@Override
	public String getNumber()
	{
		return mPhone;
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
