/*
 * Represents the job description of a contact's organization row as a SyncRole. The cursor
 * constructor rejects rows without a role. copyFrom takes the role text from another SyncRole and
 * marks the entity modified. commit updates only the JOB_DESCRIPTION field through builders scoped
 * to the organization mimetype. The role text is the whole identity, so source equality alone
 * decides whether the entity is in sync.
 */
package org.dmfs.contacts.entity;

import android.content.ContentProviderOperation.Builder;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.contacts.ContactEditor;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncRole;

public class ContactRole extends ContactEntity implements SyncRole
{
	public final static String MIMETYPE = "vnd.android.cursor.item/organization";
	private static final String TAG = "org.dmfs.contacts.entity.ContactRole";
	private String mRole;

	public ContactRole(Cursor cursor) throws Exception
	{

		if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(Contacts.Data.MIMETYPE))))
		{
			throw new IOException("can not load contact");
		}
		mRowId = cursor.getLong(cursor.getColumnIndex(Contacts.Data._ID));
		mRole = cursor.getString(cursor.getColumnIndex(Organization.JOB_DESCRIPTION));
		// An organization row with an empty job description throws here, so it is not loaded as a
		// role.
		if (TextUtils.isEmpty(mRole))
		{
			throw new IOException("no role");
		}
	}

	public ContactRole(SyncEntity other) throws Exception
	{
		super(other);
	}

	@Override
	protected boolean isCompatible(SyncEntity other)
	{
		return other instanceof SyncRole;
	}

	@Override
	public boolean commit(ContactEditor editor) throws Exception
	{
		if (!mModified && !mRemoved)
		{
			return false;
		}

		if (mRemoved)
		{

			// delete role
			Builder builder = editor.getEntityBuilder(mRowId, MIMETYPE);
			builder.withValue(Organization.JOB_DESCRIPTION, "");
			editor.addEntityBuilder(builder);
			mRemoved = false;
			mModified = false;
			return true;
		}
		else
		{
			Builder builder;
			// A row id of -1 builds an insert, -2 throws, and any other id builds an update of
			// that row, each with the organization mimetype.
			if (mRowId == -1)
			{
				builder = editor.getEntityBuilder(MIMETYPE);
			}
			else if (mRowId == -2)
			{
				throw new IOException("can not update new entry");
			}
			else
			{
				builder = editor.getEntityBuilder(mRowId, MIMETYPE);
			}
			builder.withValue(Organization.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
			builder.withValue(Organization.JOB_DESCRIPTION, mRole);
			editor.addEntityBuilder(builder);

			mModified = false;
			return true;
		}

	}

	@Override
	public void copyFrom(SyncEntity other) throws Exception
	{
		this.mRole = ((SyncRole) other).getRole();
		mModified = true;
	}

	@Override
	public String getSource()
	{
		return "org.dmfs.sync.entities.contacts.SyncOrganization:" + mRole;
	}

	@Override
	public boolean sourceEquals(SyncEntity other) throws Exception
	{
		return this.isCompatible(other) && this.getSource().equals(other.getSource());
	}

	@Override
	public boolean isInSync(SyncEntity other) throws Exception
	{
		// The role text is the only value, and it is already part of the source, so no further
		// comparison is needed.
		return this.sourceEquals(other);
	}

	@Override
	public String getRole()
	{
		return mRole;
	}

}
