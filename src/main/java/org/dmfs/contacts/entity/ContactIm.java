package org.dmfs.contacts.entity;

import android.content.ContentProviderOperation.Builder;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.Data;

import java.io.IOException;

import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.contacts.ContactEditor;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncIM;

/**
 * A contact entity that represents im information.
 * 
 */
public class ContactIm extends ContactEntity implements SyncIM
{

	private static final String TAG = "org.dmfs.contacts.entity.ContactIm";
	public static final String MIMETYPE = Im.CONTENT_ITEM_TYPE;

	private int mType;
	private String mAddr;
	private int mImType;
	private String mCustom;


	/**
	 * Load a {@link ContactIm} from the current row of the given cursor.
	 * 
	 * @throws Exception
	 */
	public ContactIm(Cursor cursor) throws Exception
	{
		if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE))))
		{
			throw new IOException("can not load contact im");
		}
		mRowId = cursor.getLong(cursor.getColumnIndex(Data._ID));
		mAddr = cursor.getString(cursor.getColumnIndex(Im.DATA));
		// DATA2 holds the type, which getType returns and isInSync compares.
		mType = cursor.getInt(cursor.getColumnIndex(Im.DATA2));
		mImType = cursor.getInt(cursor.getColumnIndex(Im.PROTOCOL));
		mCustom = cursor.getString(cursor.getColumnIndex(Im.CUSTOM_PROTOCOL));
	}


	/**
	 * Create a new {@link ContactIm} from the given entity.
	 * 
	 * @throws Exception
	 */
	public ContactIm(SyncEntity entity) throws Exception
	{
		super(entity);
	}


	@Override
	protected boolean isCompatible(SyncEntity entity)
	{
		return (entity instanceof SyncIM);
	}


	@Override
	public boolean commit(ContactEditor editor) throws Exception
	{

		// With IM sync off nothing is written and the flags stay set, so the changes remain
		// pending.
		if (!SyncAdapter.SYNC_IM)
			return false;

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
				builder.withValue(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
				builder.withValue(Im.DATA, mAddr);
				builder.withValue(Im.DATA2, mType);

				// -1 stands for a custom protocol. The protocol name then goes only in the custom
				// protocol column.
				if (mImType == -1)
				{
					builder.withValue(Im.PROTOCOL, Im.PROTOCOL_CUSTOM);
				}
				else
				{
					builder.withValue(Im.PROTOCOL, mImType);
				}
				builder.withValue(Im.CUSTOM_PROTOCOL, mCustom);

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
		mAddr = ((SyncIM) entity).getAddr();
		mType = ((SyncIM) entity).getType();
		mImType = ((SyncIM) entity).getIMType();
		mCustom = ((SyncIM) entity).getCustom();
		mModified = true;
	}


	@Override
	public String getSource()
	{
		// A custom protocol contributes its name and any other protocol its number. Custom "foo"
		// with address "a" gives "org.dmfs.sync.entities.contacts.SyncIMfoo:a", with no separator
		// before the protocol.
		return "org.dmfs.sync.entities.contacts.SyncIM" + (mImType == -1 ? mCustom : mImType) + ":" + mAddr;
	}


	@Override
	public boolean sourceEquals(SyncEntity entity) throws Exception
	{
		return isCompatible(entity) && getSource().equals(entity.getSource());
	}


	@Override
	public boolean isInSync(SyncEntity entity) throws Exception
	{
		// The type is not in the source, so a type change still matches this entry and is caught
		// only here.
		return sourceEquals(entity) && (mType == ((SyncIM) entity).getType());
	}


	@Override
	public int getType()
	{
		return mType;
	}


	@Override
	public String getAddr()
	{
		return mAddr;
	}


	@Override
	public int getIMType()
	{
		return mImType;
	}


	@Override
	public String getCustom()
	{
		return mCustom;
	}

}
