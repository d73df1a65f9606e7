package org.dmfs.contacts.entity;

import android.content.ContentProviderOperation.Builder;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.contacts.ContactEditor;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncOrganization;

public class ContactOrganization extends ContactEntity implements SyncOrganization
{
	private static final String TAG = "org.dmfs.contacts.entity.ContactOrganization";
	public static final String MIMETYPE = Organization.CONTENT_ITEM_TYPE;

	private String mCompany;
	private String mDepartment;


	/**
	 * Load a {@link ContactOrganization} from the current row of the given cursor.
	 * 
	 * @throws Exception
	 */
	public ContactOrganization(Cursor cursor) throws Exception
	{
		if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE))))
		{
			throw new IOException("can not load contact");
		}
		mRowId = cursor.getLong(cursor.getColumnIndex(Data._ID));
		mCompany = cursor.getString(cursor.getColumnIndex(Organization.COMPANY));
		mDepartment = cursor.getString(cursor.getColumnIndex(Organization.DEPARTMENT));
	}


	/**
	 * Create a new {@link ContactOrganization} from the given entity.
	 * 
	 * @throws Exception
	 */
	public ContactOrganization(SyncEntity entity) throws Exception
	{
		super(entity);
	}


	@Override
	protected boolean isCompatible(SyncEntity entity)
	{
		return (entity instanceof SyncOrganization);
	}


	/**
	 * Returns whether an operation was queued. Removal updates the row instead of deleting it.
	 */
	@Override
	public boolean commit(ContactEditor editor) throws Exception
	{

		boolean changed = false;
		if (mModified || mRemoved)
		{
			if (mRemoved)
			{
				// Removal blanks company and department on the existing row and keeps the row
				// itself.
				Builder subBuilder = editor.getEntityBuilder(mRowId, Organization.CONTENT_ITEM_TYPE).withValue(Organization.COMPANY, "").withValue(Organization.DEPARTMENT, "");
				editor.addEntityBuilder(subBuilder);
				changed = true;
				mRemoved = false;
				mModified = false;
			}
			else
			{
				Builder builder;
				if (mRowId == UNASSIGNED_ID)
				{
					builder = editor.getEntityBuilder(Organization.CONTENT_ITEM_TYPE);
				}
				else if (mRowId == UNKNOWN_ID)
				{
					throw new IOException("can not update new entry");
				}
				else
				{
					builder = editor.getEntityBuilder(mRowId, Organization.CONTENT_ITEM_TYPE);
				}
				builder.withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
				builder.withValue(Organization.COMPANY, mCompany);
				builder.withValue(Organization.DEPARTMENT, mDepartment);
				// The type is always written as work. The loaded type is never read, so any other
				// type is overwritten.
				builder.withValue(Organization.TYPE, Organization.TYPE_WORK);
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
		mCompany = ((SyncOrganization) entity).getCompany();
		mDepartment = ((SyncOrganization) entity).getDepartment();
		mModified = true;
	}


	@Override
	public String getSource()
	{
		// The source is constant, so every organization matches every other. Company and
		// department are compared in isInSync.
		return "org.dmfs.sync.entities.contacts.SyncOrganization";
	}


	@Override
	public boolean sourceEquals(SyncEntity entity) throws Exception
	{
		return isCompatible(entity) && getSource().equals(entity.getSource());
	}


	@Override
	public boolean isInSync(SyncEntity entity) throws Exception
	{
		// TextUtils.equals treats null and null as equal for both fields.
		return sourceEquals(entity) && TextUtils.equals(mCompany, ((SyncOrganization) entity).getCompany()) && TextUtils.equals(mDepartment, ((SyncOrganization) entity).getDepartment());
	}


	@Override
	public String getCompany()
	{
		return mCompany;
	}


	@Override
	public String getDepartment()
	{
		return mDepartment;
	}

}
