/*
 * Maps a nickname data row of the default nickname type to and from a NicknameData sync entity.
 * Loading from a cursor rejects rows of other mimetypes or other nickname types. Building from a
 * sync entity copies the name through copyFrom and flags the entity as modified. writeTo turns a
 * pending insert, update or delete into ContactEditor operations, clears the flags and returns
 * whether anything was registered.
 */
package org.dmfs.contacts.entity;

import android.content.ContentProviderOperation.Builder;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.Data;

import java.io.IOException;

import org.dmfs.contacts.ContactEditor;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.NicknameData;

public class NicknameEntity extends DataEntity implements NicknameData
{
	private static final String TAG = "org.dmfs.contacts.entity.NicknameEntity";
	public static final String MIMETYPE = Nickname.CONTENT_ITEM_TYPE;

	private String mNickname;


	/**
	 * Load a {@link NicknameEntity} from the current row of the given cursor.
	 * 
	 * @throws Exception
	 */
	public NicknameEntity(Cursor cursor) throws Exception
	{
		if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE))))
		{
			throw new IOException("can not load contact");
		}

		// If the type is anything else than "Nickname", then this is a different entity
		if (cursor.getInt(cursor.getColumnIndex(Nickname.TYPE)) != Nickname.TYPE_DEFAULT)
			throw new IOException("Type is not Nickname");

		id = cursor.getLong(cursor.getColumnIndex(Data._ID));
		mNickname = cursor.getString(cursor.getColumnIndex(Nickname.NAME));

	}


	/**
	 * Create a new {@link NicknameEntity} from the given entity.
	 * 
	 * @throws Exception
	 */
	public NicknameEntity(SyncEntity entity) throws Exception
	{
		super(entity);
	}


	@Override
	protected boolean accepts(SyncEntity entity)
	{
		return (entity instanceof NicknameData);
	}


	@Override
	public boolean writeTo(ContactEditor editor) throws IOException
	{

		boolean changed = false;
		if (modified || deleted)
		{
			if (deleted)
			{
				// Deletion removes the whole data row by its id.
				editor.deleteDataRow(id);
				changed = true;
				deleted = false;
				modified = false;
			}
			else
			{
				Builder builder;
				// An unassigned id gets an insert, UNKNOWN_ID fails, and any stored row id is
				// updated.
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
				builder.withValue(Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);
				builder.withValue(Nickname.NAME, mNickname);
				// The type is forced to TYPE_DEFAULT so that the cursor constructor of this class
				// accepts the written row when it is read back.
				builder.withValue(Nickname.TYPE, Nickname.TYPE_DEFAULT);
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
		mNickname = ((NicknameData) entity).getNickname();
		modified = true;
	}


	@Override
	public String getSyncType()
	{
		// The nickname itself is part of the sync type, so two entities are the same kind only
		// when their names match exactly. This is why isSameValue needs no further comparison.
		return "org.dmfs.sync.entities.contacts.SyncNickname:" + mNickname;
	}


	@Override
	public boolean isSameKind(SyncEntity entity)
	{
		return accepts(entity) && getSyncType().equals(entity.getSyncType());
	}


	@Override
	public boolean isSameValue(SyncEntity entity)
	{
		return isSameKind(entity);
	}


	@Override
	public String getNickname()
	{
		return mNickname;
	}

}
