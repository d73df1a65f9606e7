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

/**
 * One email row of a contact, matched against a SyncEmail.
 */
public class ContactEmail extends ContactEntity implements SyncEmail
{
	private String mEmail;
	private int mType;
	private String mCustomType;

	public final static String MIMETYPE= "vnd.android.cursor.item/email_v2";

	
	public ContactEmail(Cursor cursor) throws Exception
	{
		if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE))))
		{
			throw new IOException("can not load contact");
		}

		mRowId = cursor.getLong(cursor.getColumnIndex(Data._ID));
		mEmail = cursor.getString(cursor.getColumnIndex(Email.DATA1));
		mType = cursor.getInt(cursor.getColumnIndex(Email.TYPE));
		// The label is kept only for the custom type and is null otherwise.
		if (mType == Email.TYPE_CUSTOM)
		{
			mCustomType = cursor.getString(cursor.getColumnIndex(Email.LABEL));
		}
		else
		{
			mCustomType = null;
		}
	}


	public ContactEmail(SyncEntity e) throws Exception
	{
		super(e);
	}


	@Override
	protected boolean isCompatible(SyncEntity entity)
	{
		return SyncEmail.class.isInstance(entity);
	}


	/**
	 * Queues at most one operation; a removal deletes the row and wins over a pending change.
	 */
	@Override
	public boolean commit(ContactEditor editor) throws Exception
	{
		if (!mModified && !mRemoved)
		{
			return false;
		}

		if (mRemoved)
		{
			editor.deleteEntity(mRowId);
			mRemoved = false;
			mModified = false;
		}
		else
		{
			ContentProviderOperation.Builder entityBuilder;
			// -1 marks a new row, -2 a new row that can't be updated
			if (mRowId == -1L)
			{
				entityBuilder = editor.getEntityBuilder();
			}
			else if (mRowId == -2L)
			{
				throw new IOException("can not update new entry");
			}
			else
			{
				entityBuilder = editor.getEntityBuilder(mRowId);
			}
			entityBuilder.withValue(Data.MIMETYPE, MIMETYPE);
			entityBuilder.withValue(Email.DATA1, mEmail);
			entityBuilder.withValue(Email.TYPE, mType);
			entityBuilder.withValue(Email.LABEL, mCustomType);
			editor.addEntityBuilder(entityBuilder);
			mModified = false;
		}
		return true;
	}


	@Override
	public void copyFrom(SyncEntity entity) throws Exception
	{
		// The entity is cast without a check and the row is marked modified even when the values
		// are unchanged.
		mEmail = ((SyncEmail) entity).getEmail();
		mType = ((SyncEmail) entity).getType();
		mCustomType = ((SyncEmail) entity).getCustomType();
		mModified = true;
	}


	@Override
	public String getSource()
	{
		// The address is part of the source, so a changed address counts as a different email,
		// while type and label changes show up in isInSync. A null address gives the class name
		// followed by ":null".
		return SyncEmail.class.getName() + ":" + mEmail;
	}


	@Override
	public boolean sourceEquals(SyncEntity entity) throws Exception
	{
		return isCompatible(entity) && getSource().equals(entity.getSource());
	}


	@Override
	public boolean isInSync(SyncEntity entity) throws Exception
	{
		return sourceEquals(entity) && mType == ((SyncEmail) entity).getType()
			&& TextUtils.equals(mCustomType, ((SyncEmail) entity).getCustomType());
	}


	@Override
	public String getEmail()
	{
		return mEmail;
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
