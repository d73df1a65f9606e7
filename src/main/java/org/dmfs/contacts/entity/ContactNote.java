package org.dmfs.contacts.entity;

import android.content.ContentProviderOperation.Builder;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.contacts.ContactEditor;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncNote;

public class ContactNote extends ContactEntity implements SyncNote
{
	private static final String TAG = "org.dmfs.contacts.entity.ContactNote";
	public static final String MIMETYPE = Note.CONTENT_ITEM_TYPE;

	private String mNote;


	/**
	 * Load a {@link ContactNote} from the current row of the given cursor.
	 * 
	 * @throws Exception
	 */
	public ContactNote(Cursor cursor) throws Exception
	{
		if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE))))
		{
			throw new IOException("can not load contact");
		}
		mRowId = cursor.getLong(cursor.getColumnIndex(Data._ID));
		mNote = cursor.getString(cursor.getColumnIndex(Note.NOTE));

	}


	/**
	 * Create a new {@link ContactNote} from the given entity.
	 * 
	 * @throws Exception
	 */
	public ContactNote(SyncEntity entity) throws Exception
	{
		super(entity);
	}


	@Override
	protected boolean isCompatible(SyncEntity entity)
	{
		return (entity instanceof SyncNote);
	}


	/**
	 * Deletes, inserts or updates according to the flags and the row id, and clears the flags once
	 * an operation is queued.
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
				builder.withValue(Data.MIMETYPE, MIMETYPE);
				builder.withValue(Note.NOTE, mNote);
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
		mNote = ((SyncNote) entity).getNote();
		mModified = true;
	}


	@Override
	public String getSource()
	{
		// The source is constant, so every note matches every other note. Their text is compared
		// in isInSync instead.
		return "org.dmfs.sync.entities.contacts.SyncNote";
	}


	@Override
	public boolean sourceEquals(SyncEntity entity) throws Exception
	{
		return isCompatible(entity) && getSource().equals(entity.getSource());
	}


	@Override
	public boolean isInSync(SyncEntity entity) throws Exception
	{
		// TextUtils.equals treats two null notes as equal.
		return sourceEquals(entity) && TextUtils.equals(mNote, ((SyncNote) entity).getNote());
	}


	@Override
	public String getNote()
	{
		return mNote;
	}

}
