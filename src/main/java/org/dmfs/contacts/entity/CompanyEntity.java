/*
 * Maps the organization data row of a contact to and from an OrganizationData sync entity that
 * holds a company and a department. An entity is read from the current cursor row, or built from a
 * remote entity whose values copyFrom takes over and flags as modified. writeTo turns a pending
 * change into a builder, registers it with the ContactEditor and clears the flags.
 */
package org.dmfs.contacts.entity;

import android.content.ContentProviderOperation.Builder;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.contacts.ContactEditor;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.OrganizationData;

public class CompanyEntity extends DataEntity implements OrganizationData
{
	private static final String TAG = "org.dmfs.contacts.entity.CompanyEntity";
	public static final String MIMETYPE = Organization.CONTENT_ITEM_TYPE;

	private String mCompany;
	private String mDepartment;


	/**
	 * Load a {@link CompanyEntity} from the current row of the given cursor.
	 * 
	 * @throws Exception
	 */
	public CompanyEntity(Cursor cursor) throws Exception
	{
		// Only the mimetype column is fetched with getColumnIndexOrThrow. A row of any other
		// mimetype ends in an IOException, and no entity is built.
		if (!MIMETYPE.equals(cursor.getString(cursor.getColumnIndexOrThrow(Data.MIMETYPE))))
		{
			throw new IOException("can not load contact");
		}
		id = cursor.getLong(cursor.getColumnIndex(Data._ID));
		mCompany = cursor.getString(cursor.getColumnIndex(Organization.COMPANY));
		mDepartment = cursor.getString(cursor.getColumnIndex(Organization.DEPARTMENT));
	}


	/**
	 * Create a new {@link CompanyEntity} from the given entity.
	 * 
	 * @throws Exception
	 */
	public CompanyEntity(SyncEntity entity) throws Exception
	{
		super(entity);
	}


	@Override
	protected boolean accepts(SyncEntity entity)
	{
		return (entity instanceof OrganizationData);
	}


	@Override
	public boolean writeTo(ContactEditor editor) throws IOException
	{

		boolean changed = false;
		if (modified || deleted)
		{
			if (deleted)
			{
				// Deletion updates the existing row with an empty company and department instead
				// of deleting it. The builder comes from getBuilderWithId, keyed by the
				// organization mimetype.
				Builder subBuilder = editor.getBuilderWithId(id, Organization.CONTENT_ITEM_TYPE).withValue(Organization.COMPANY, "").withValue(Organization.DEPARTMENT, "");
				editor.registerBuilder(subBuilder);
				changed = true;
				deleted = false;
				modified = false;
			}
			else
			{
				Builder builder;
				// An UNASSIGNED_ID entity has no row yet and gets an insert builder. UNKNOWN_ID
				// throws, because no row can be addressed. Any other id is updated in place.
				if (id == UNASSIGNED_ID)
				{
					builder = editor.getBuilder(Organization.CONTENT_ITEM_TYPE);
				}
				else if (id == UNKNOWN_ID)
				{
					throw new IOException("can not update new entry");
				}
				else
				{
					builder = editor.getBuilderWithId(id, Organization.CONTENT_ITEM_TYPE);
				}
				builder.withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
				builder.withValue(Organization.COMPANY, mCompany);
				builder.withValue(Organization.DEPARTMENT, mDepartment);
				// The type is always written as work, because this entity keeps no type of its
				// own.
				builder.withValue(Organization.TYPE, Organization.TYPE_WORK);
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
		mCompany = ((OrganizationData) entity).getOrganizationName();
		mDepartment = ((OrganizationData) entity).getDepartment();
		modified = true;
	}


	@Override
	public String getSyncType()
	{
		return "org.dmfs.sync.entities.contacts.SyncOrganization";
	}


	@Override
	public boolean isSameKind(SyncEntity entity)
	{
		return accepts(entity) && getSyncType().equals(entity.getSyncType());
	}


	@Override
	public boolean isSameValue(SyncEntity entity)
	{
		// Both fields are compared with TextUtils.equals, so null matches null and a change in
		// either field makes the values differ.
		return isSameKind(entity) && TextUtils.equals(mCompany, ((OrganizationData) entity).getOrganizationName()) && TextUtils.equals(mDepartment, ((OrganizationData) entity).getDepartment());
	}


	@Override
	public String getOrganizationName()
	{
		return mCompany;
	}


	@Override
	public String getDepartment()
	{
		return mDepartment;
	}

}
