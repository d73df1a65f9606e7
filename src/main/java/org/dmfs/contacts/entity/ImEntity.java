/*
 * Maps one instant messaging data row to and from an ImData sync entity that holds a handle, a
 * type, a protocol code and a custom protocol name. Entities come from the current cursor row, or
 * from a remote entity through copyFrom, which flags them as modified. writeTo does nothing while
 * SyncAdapter.syncIm is false. Otherwise it emits an insert, update or delete for the
 * ContactEditor and clears the flags. The sync type combines protocol and handle, so isSameValue
 * only needs to compare the type.
 */
package org.dmfs.contacts.entity;

import android.content.ContentProviderOperation.Builder;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.Data;

import java.io.IOException;

import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.contacts.ContactEditor;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.ImData;

/**
 * A contact entity that represents im information.
 * 
 */
public class ImEntity extends DataEntity implements ImData
{

	private static final String TAG = "org.dmfs.contacts.entity.ImEntity";
	public static final String MIMETYPE = Im.CONTENT_ITEM_TYPE;

	private int mType;
	private String mAddr;
	private int mImType;
	private String mCustom;


	/**
	 * Load a {@link ImEntity} from the current row of the given cursor.
	 * 
	 * @throws Exception
	 */
	public ImEntity(Cursor cursor) throws Exception
	{
		if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE))))
		{
			throw new IOException("can not load contact im");
		}
		id = cursor.getLong(cursor.getColumnIndex(Data._ID));
		mAddr = cursor.getString(cursor.getColumnIndex(Im.DATA));
		// DATA2 is read as the type, and writeTo stores it back under the same column.
		mType = cursor.getInt(cursor.getColumnIndex(Im.DATA2));
		mImType = cursor.getInt(cursor.getColumnIndex(Im.PROTOCOL));
		mCustom = cursor.getString(cursor.getColumnIndex(Im.CUSTOM_PROTOCOL));
	}


	/**
	 * Create a new {@link ImEntity} from the given entity.
	 * 
	 * @throws Exception
	 */
	public ImEntity(SyncEntity entity) throws Exception
	{
		super(entity);
	}


	@Override
	protected boolean accepts(SyncEntity entity)
	{
		return (entity instanceof ImData);
	}


	@Override
	public boolean writeTo(ContactEditor editor) throws IOException
	{

		// Returning false here leaves modified and deleted set, so pending changes stay queued
		// until IM syncing is switched on.
		if (!SyncAdapter.syncIm)
			return false;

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
				builder.withValue(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
				builder.withValue(Im.DATA, mAddr);
				builder.withValue(Im.DATA2, mType);

				// A protocol of -1 is written as PROTOCOL_CUSTOM, with the name carried in
				// CUSTOM_PROTOCOL. That column is written in both branches.
				if (mImType == -1)
				{
					builder.withValue(Im.PROTOCOL, Im.PROTOCOL_CUSTOM);
				}
				else
				{
					builder.withValue(Im.PROTOCOL, mImType);
				}
				builder.withValue(Im.CUSTOM_PROTOCOL, mCustom);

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
		mAddr = ((ImData) entity).getHandle();
		mType = ((ImData) entity).getType();
		mImType = ((ImData) entity).getProtocol();
		mCustom = ((ImData) entity).getCustomProtocol();
		modified = true;
	}


	@Override
	public String getSyncType()
	{
		// Uses the custom protocol name when the protocol is -1 and the numeric code otherwise,
		// followed by the handle. For example, protocol 5 with handle u1 gives
		// org.dmfs.sync.entities.contacts.SyncIM5:u1.
		return "org.dmfs.sync.entities.contacts.SyncIM" + (mImType == -1 ? mCustom : mImType) + ":" + mAddr;
	}


	@Override
	public boolean isSameKind(SyncEntity entity)
	{
		return accepts(entity) && getSyncType().equals(entity.getSyncType());
	}


	@Override
	public boolean isSameValue(SyncEntity entity)
	{
		return isSameKind(entity) && (mType == ((ImData) entity).getType());
	}


	@Override
	public int getType()
	{
		return mType;
	}


	@Override
	public String getHandle()
	{
		return mAddr;
	}


	@Override
	public int getProtocol()
	{
		return mImType;
	}


	@Override
	public String getCustomProtocol()
	{
		return mCustom;
	}

}
