/*
 * Maps the note data row of a contact to and from a NoteData sync entity. An entity is loaded from
 * the current cursor row, or built from a remote entity whose text copyFrom takes over while
 * marking the entity as modified. writeTo turns a pending change into an insert, update or row
 * delete for the ContactEditor and resets the flags.
 */
package org.dmfs.contacts.entity;

import android.content.ContentProviderOperation.Builder;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.contacts.ContactEditor;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.NoteData;

public class NoteEntity extends DataEntity implements NoteData
{
	private static final String TAG = "org.dmfs.contacts.entity.NoteEntity";
	public static final String MIMETYPE = Note.CONTENT_ITEM_TYPE;

	private String mNote;


	/**
	 * Load a {@link NoteEntity} from the current row of the given cursor.
	 * 
	 * @throws Exception
	 */
	public NoteEntity(Cursor cursor) throws Exception
	{
		if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE))))
		{
			throw new IOException("can not load contact");
		}
		id = cursor.getLong(cursor.getColumnIndex(Data._ID));
		mNote = cursor.getString(cursor.getColumnIndex(Note.NOTE));

	}


	/**
	 * Create a new {@link NoteEntity} from the given entity.
	 * 
	 * @throws Exception
	 */
	public NoteEntity(SyncEntity entity) throws Exception
	{
		super(entity);
	}


	@Override
	protected boolean accepts(SyncEntity entity)
	{
		return (entity instanceof NoteData);
	}


	@Override
	public boolean writeTo(ContactEditor editor) throws IOException
	{

		boolean changed = false;
		// When neither flag is set, nothing is registered and false is returned.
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
				// This follows the same id rule as the other data entities: an unassigned id
				// inserts, UNKNOWN_ID throws, and a real row id is updated.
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
				builder.withValue(Data.MIMETYPE, MIMETYPE);
				builder.withValue(Note.NOTE, mNote);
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
		mNote = ((NoteData) entity).getNote();
		modified = true;
	}


	@Override
	public String getSyncType()
	{
		// The sync type is a constant, so any two notes are the same kind. isSameValue tells them
		// apart by their text, and TextUtils.equals treats two nulls as equal.
		return "org.dmfs.sync.entities.contacts.SyncNote";
	}


	@Override
	public boolean isSameKind(SyncEntity entity)
	{
		return accepts(entity) && getSyncType().equals(entity.getSyncType());
	}


	@Override
	public boolean isSameValue(SyncEntity entity)
	{
		return isSameKind(entity) && TextUtils.equals(mNote, ((NoteData) entity).getNote());
	}


	@Override
	public String getNote()
	{
		return mNote;
	}

}
