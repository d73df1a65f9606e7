/*
 * Wraps one email data row for sync. It is loaded from a cursor or copied from a SyncEmail, and
 * writeTo queues an insert, update or delete through ContactEditor. The sync type embeds the
 * address, so isSameKind matches only emails with the identical address string. isSameValue then
 * compares only the type and the label. copyFrom sets the modified flag, and writeTo clears the
 * flags once it has queued an operation.
 */
package org.dmfs.contacts.entity;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.contacts.ContactEditor;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncEmail;

public class EmailEntity extends DataEntity implements SyncEmail
{
	private String mEmail;
	private int mType;
	private String mCustomType;

	public final static String MIMETYPE= "vnd.android.cursor.item/email_v2";

	
	public EmailEntity(Cursor cursor) throws Exception
	{
		if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE))))
		{
			throw new IOException("can not load contact");
		}

		id = cursor.getLong(cursor.getColumnIndex(Data._ID));
		mEmail = cursor.getString(cursor.getColumnIndex(Email.DATA1));
		mType = cursor.getInt(cursor.getColumnIndex(Email.TYPE));
		// The label is kept only for custom types. For other types it is null, so isSameValue
		// compares a null label against the other side's label.
		if (mType == Email.TYPE_CUSTOM)
		{
			mCustomType = cursor.getString(cursor.getColumnIndex(Email.LABEL));
		}
		else
		{
			mCustomType = null;
		}
	}


	public EmailEntity(SyncEntity e) throws Exception
	{
		super(e);
	}


	@Override
	protected boolean accepts(SyncEntity entity)
	{
		return SyncEmail.class.isInstance(entity);
	}


	@Override
	public boolean writeTo(ContactEditor editor) throws IOException
	{
		// It returns false when nothing is pending, so no operation is queued.
		if (!modified && !deleted)
		{
			return false;
		}

		if (deleted)
		{
			editor.deleteDataRow(id);
			deleted = false;
			modified = false;
		}
		else
		{
			ContentProviderOperation.Builder entityBuilder;
			// -1 marks a new row, -2 a new row that can't be updated
			if (id == -1L)
			{
				entityBuilder = editor.newDataInsert();
			}
			else if (id == -2L)
			{
				// An id of -2 can't be turned into either an insert or an update, so writing it
				// fails.
				throw new IOException("can not update new entry");
			}
			else
			{
				entityBuilder = editor.newDataUpdate(id);
			}
			entityBuilder.withValue(Data.MIMETYPE, MIMETYPE);
			entityBuilder.withValue(Email.DATA1, mEmail);
			entityBuilder.withValue(Email.TYPE, mType);
			// The label is written even when it is null, so updating a row to a non-custom type
			// also replaces any old label with null.
			entityBuilder.withValue(Email.LABEL, mCustomType);
			editor.registerBuilder(entityBuilder);
			modified = false;
		}
		return true;
	}


	@Override
	public void copyFrom(SyncEntity entity)
	{
		// The entity is cast without a check. The row is marked modified even when the values are
		// identical.
		mEmail = ((SyncEmail) entity).getAddress();
		mType = ((SyncEmail) entity).getType();
		mCustomType = ((SyncEmail) entity).getLabel();
		modified = true;
	}


	@Override
	public String getSyncType()
	{
		// For example, address "x" gives "org.dmfs.sync.entities.contacts.SyncEmail:x". A null
		// address gives ":null" through string concatenation.
		return "org.dmfs.sync.entities.contacts.SyncEmail" + ":" + mEmail;
	}


	@Override
	public boolean isSameKind(SyncEntity entity)
	{
		return accepts(entity) && getSyncType().equals(entity.getSyncType());
	}


	@Override
	public boolean isSameValue(SyncEntity entity)
	{
		// The address already matched through isSameKind, so only the type and the label remain to
		// compare here.
		return isSameKind(entity) && mType == ((SyncEmail) entity).getType()
			&& TextUtils.equals(mCustomType, ((SyncEmail) entity).getLabel());
	}


	@Override
	public String getAddress()
	{
		return mEmail;
	}


	@Override
	public int getType()
	{
		return mType;
	}


	@Override
	public String getLabel()
	{
		return mCustomType;
	}

}
