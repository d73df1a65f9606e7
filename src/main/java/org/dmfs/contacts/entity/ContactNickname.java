package org.dmfs.contacts.entity;

import android.content.ContentProviderOperation.Builder;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.Data;

import java.io.IOException;

import org.dmfs.contacts.ContactEditor;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncNickname;

public class ContactNickname extends ContactEntity implements SyncNickname
{
	private static final String TAG = "org.dmfs.contacts.entity.ContactNickname";
	public static final String MIMETYPE = Nickname.CONTENT_ITEM_TYPE;

	private String mNickname;


	/**
	 * Load a {@link ContactNickname} from the current row of the given cursor.
	 * 
	 * @throws Exception
	 */
	public ContactNickname(Cursor cursor) throws Exception
	{
		if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE))))
		{
			throw new IOException("can not load contact");
		}

		// If the type is anything else than "Nickname", then this is a different entity
		if (cursor.getInt(cursor.getColumnIndex(Nickname.TYPE)) != Nickname.TYPE_DEFAULT)
			throw new IOException("Type is not Nickname");

		mRowId = cursor.getLong(cursor.getColumnIndex(Data._ID));
		mNickname = cursor.getString(cursor.getColumnIndex(Nickname.NAME));

	}


	/**
	 * Create a new {@link ContactNickname} from the given entity.
	 * 
	 * @throws Exception
	 */
	public ContactNickname(SyncEntity entity) throws Exception
	{
		super(entity);
	}


	@Override
	protected boolean isCompatible(SyncEntity entity)
	{
		return (entity instanceof SyncNickname);
	}


	/**
	 * A removed row is deleted. Otherwise an unassigned id is inserted and a known id is updated.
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
				builder.withValue(Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);
				builder.withValue(Nickname.NAME, mNickname);
				// Always writes the default type, which the cursor constructor requires when the
				// row is loaded again.
				builder.withValue(Nickname.TYPE, Nickname.TYPE_DEFAULT);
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
		mNickname = ((SyncNickname) entity).getNickname();
		mModified = true;
	}


	@Override
	public String getSource()
	{
		// The nickname itself is the source, so a changed nickname no longer matches the old
		// entry.
		return "org.dmfs.sync.entities.contacts.SyncNickname:" + mNickname;
	}


	@Override
	public boolean sourceEquals(SyncEntity entity) throws Exception
	{
		return isCompatible(entity) && getSource().equals(entity.getSource());
	}


	@Override
	public boolean isInSync(SyncEntity entity) throws Exception
	{
		// The source already holds the nickname, which is the only value stored.
		return sourceEquals(entity);
	}


	@Override
	public String getNickname()
	{
		return mNickname;
	}

}
