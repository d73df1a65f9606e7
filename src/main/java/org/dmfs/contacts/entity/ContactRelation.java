/*
 * Represents one relation data row (a related person's name with a type and an optional custom
 * label) and mirrors a SyncRelation. The cursor constructor loads the row, copyFrom takes values
 * from another SyncRelation and marks the entity modified, and commit writes or deletes the row
 * through ContactEditor. The name alone forms the source, so matching is by name, while isInSync
 * also requires the same type and label.
 */
package org.dmfs.contacts.entity;

import android.content.ContentProviderOperation.Builder;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.contacts.ContactEditor;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncRelation;

public class ContactRelation extends ContactEntity implements SyncRelation
{
	public final static String MIMETYPE = "vnd.android.cursor.item/relation";
	private String mName;
	private int mType;
	private String mCustomType;

	public ContactRelation(Cursor cursor) throws Exception
	{

		if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(Contacts.Data.MIMETYPE))))
		{
			throw new IOException("can not load contact");
		}
		mRowId = cursor.getLong(cursor.getColumnIndex(Contacts.Data._ID));
		mName = cursor.getString(cursor.getColumnIndex(Relation.DATA));
		mType = cursor.getInt(cursor.getColumnIndex(Relation.TYPE));
		// The label is only kept for TYPE_CUSTOM rows, so mCustomType is null for every other
		// type.
		if (mType == Relation.TYPE_CUSTOM)
		{
			mCustomType = cursor.getString(cursor.getColumnIndex(Relation.LABEL));
		}
		else
		{
			mCustomType = null;
		}

	}

	public ContactRelation(SyncEntity other) throws Exception
	{
		super(other);
	}

	@Override
	protected boolean isCompatible(SyncEntity other)
	{
		return other instanceof SyncRelation;
	}

	@Override
	public boolean commit(ContactEditor editor) throws Exception
	{
		// When SyncAdapter.SYNC_RELATIONS is off, nothing is written and false is returned, but
		// the pending flags stay set.
		if (!(SyncAdapter.SYNC_RELATIONS) || (!mModified && !mRemoved))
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
			Builder builder;
			// A row id of -1 inserts a new row, -2 throws, and any other id updates that row.
			if (mRowId == -1)
			{
				builder = editor.getEntityBuilder();
			}
			else if (mRowId == -2)
			{
				throw new IOException("can not update new entry");
			}
			else
			{
				builder = editor.getEntityBuilder(mRowId);
			}
			builder.withValue(Relation.MIMETYPE, Relation.CONTENT_ITEM_TYPE);
			builder.withValue(Relation.DATA, mName);
			builder.withValue(Relation.TYPE, mType);
			// The label is always written, including null for non-custom types.
			builder.withValue(Relation.LABEL, mCustomType);
			editor.addEntityBuilder(builder);

			mModified = false;
			return true;
		}

		return true;
	}

	@Override
	public void copyFrom(SyncEntity other) throws Exception
	{
		this.mName = ((SyncRelation) other).getName();
		this.mType = ((SyncRelation) other).getType();
		this.mCustomType = ((SyncRelation) other).getCustomType();
		mModified = true;
	}

	@Override
	public String getSource()
	{
		// The source depends only on the name, so a change of type or label keeps the same
		// identity and is detected by isInSync.
		return "org.dmfs.sync.entities.contacts.SyncRelatedName:" + mName;
	}

	@Override
	public boolean sourceEquals(SyncEntity other) throws Exception
	{
		return this.isCompatible(other) && this.getSource().equals(other.getSource());
	}

	@Override
	public boolean isInSync(SyncEntity other) throws Exception
	{
		return this.sourceEquals(other) && this.mType == ((SyncRelation) other).getType()
				&& TextUtils.equals(this.mCustomType, ((SyncRelation) other).getCustomType());
	}

	@Override
	public String getName()
	{
		return mName;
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
