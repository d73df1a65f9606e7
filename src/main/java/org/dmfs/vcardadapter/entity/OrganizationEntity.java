/*
 * Maps the vCard ORG property to OrganizationData, reading component 0 as the organization name
 * and component 1 as the department. copyFrom copies both fields and marks the entity dirty, and
 * writeTo rebuilds the whole structured property in the same component order. The sync type is
 * constant, so any two organizations are the same kind and are then compared field by field.
 */
package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.vcard.StructuredTextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.OrganizationData;

public class OrganizationEntity extends VCardEntity implements OrganizationData
{
	private String organizationName;
	private String department;

	/**
	 * The ORG property last read or written; writeTo removes it before it adds the rebuilt one.
	 */
	private StructuredTextEntity organizationEntity = null;


	public OrganizationEntity(SyncEntity organization) throws IOException, org.dmfs.dav.exception.DavException,
		org.dmfs.dav.exception.DavAuthException, org.dmfs.sync.SyncException, org.dmfs.util.VCardException,
		org.dmfs.mimedir.exceptions.MimeDirParseException, org.dmfs.mimedir.exceptions.MimeDirException
	{
		super(organization);
	}


	public OrganizationEntity(MimeDirEntity organization) throws IOException, org.dmfs.util.VCardException,
		org.dmfs.mimedir.exceptions.MimeDirException
	{
		if ("ORG".equals(organization.getName()))
		{
			StructuredTextEntity entity = (StructuredTextEntity) organization;

			// Component order in ORG is fixed: the name first, then the department.
			organizationName = entity.getComponent(0);
			department = entity.getComponent(1);
		}
		else
		{
			throw new IOException("can not load contact");
		}

		organizationEntity = (StructuredTextEntity) organization;
	}


	@Override
	public final String getOrganizationName()
	{
		return organizationName;
	}


	@Override
	public final void copyFrom(SyncEntity newOrganization)
	{
		organizationName = ((OrganizationData) newOrganization).getOrganizationName();
		department = ((OrganizationData) newOrganization).getDepartment();
		dirty = true;
	}


	@Override
	public final boolean writeTo(VCard card) throws org.dmfs.mimedir.exceptions.MimeDirParseException
	{
		// Returns false and leaves the card alone unless a change or a deletion is pending.
		if (dirty || deleted)
		{
			if (deleted)
			{
				card.removeEntity(organizationEntity);
				deleted = false;
				dirty = false;
				organizationEntity = null;
			}
			else
			{
				if (dirty)
				{
					if (organizationEntity != null)
					{
						/*
						 * remove the old property, the new one is added below
						 */
						card.removeEntity(organizationEntity);
					}

					// Unlike the text entities, this one writes the property even when both fields
					// are null, keeping the same component order as the constructor reads.
					organizationEntity = (StructuredTextEntity) VCard.createEntity("", "ORG", new String[] { organizationName,
						department });
					card.addEntity(organizationEntity);
				}

				// Clearing dirty stops a later writeTo from adding a second ORG.
				dirty = false;
			}
			return true;
		}

		return false;
	}


	@Override
	protected final boolean isCompatible(SyncEntity organization)
	{
		return OrganizationData.class.isInstance(organization);
	}


	@Override
	public final String getDepartment()
	{
		return department;
	}


	@Override
	public final boolean isSameKind(SyncEntity organization)
	{
		return OrganizationData.class.isInstance(organization)
			&& "org.dmfs.sync.entities.contacts.SyncOrganization".equals(organization.getSyncType());
	}


	@Override
	public final boolean isSameValue(SyncEntity organization)
	{
		// Both fields must match. TextUtils.equals treats two nulls as equal.
		return isSameKind(organization)
			&& (TextUtils.equals(organizationName, ((OrganizationData) organization).getOrganizationName()))
			&& (TextUtils.equals(department, ((OrganizationData) organization).getDepartment()));
	}


	@Override
	public final String getSyncType()
	{
		return "org.dmfs.sync.entities.contacts.SyncOrganization";
	}
}
