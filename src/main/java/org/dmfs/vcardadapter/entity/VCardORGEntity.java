package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.vcard.StructuredTextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncOrganization;

/**
 * <p>
 * Adapts a {@link SyncOrganization} contact entry to a {@link StructuredTextEntity} <code>ORG</code> property.
 * </p>
 * An <code>ORG</code> entry has the following format:
 *
 * <pre>
 * <code>ORG:Organization;Department</code>
 * </pre>
 *
 *
 */
public class VCardORGEntity extends VCardEntity implements SyncOrganization
{
	private final static String TAG = "org.dmfs.vcardadapter.entity.VCardORGEntity";


	/**
	 * The name of the vCard property this entity represents.
	 */
	public final static String VCARD_PROPERTY = "ORG";

	private StructuredTextEntity mSourceEntry = null;

	private String mCompany;

	private String mDepartment;


	/**
	 * <p>
	 * Instantiates a {@link SyncOrganization} from an {@link StructuredTextEntity} <code>ORG</code> property.
	 * </p>
	 * 
	 * @param entry
	 *            The source entry.
	 * 
	 * @throws Exception
	 *             The requested property can not be created.
	 */
	public VCardORGEntity(MimeDirEntity entry) throws Exception
	{
		super();
		// Only an ORG property is accepted; anything else is rejected before any field is set.
		if (!VCARD_PROPERTY.equals(entry.getPropertyName()))
		{
			throw new IOException("can not load contact");
		}

		// An entry named ORG is expected to be a StructuredTextEntity; any other type fails here
		// with a ClassCastException.
		StructuredTextEntity structured = (StructuredTextEntity) entry;

		// Component 0 is the organization and component 1 the department, as in
		// ORG:Organization;Department.
		mCompany = structured.getData(0);
		mDepartment = structured.getData(1);
		mSourceEntry = (StructuredTextEntity) entry;
	}


	/**
	 * <p>
	 * Instantiates a {@link SyncOrganization} from an existing contact source.
	 * </p>
	 * 
	 * @param syncEntity
	 *            An existing {@link SyncOrganization} instance.
	 * @throws Exception
	 */
	public VCardORGEntity(SyncEntity syncEntity) throws Exception
	{
		super(syncEntity);
	}


	@Override
	protected boolean isCompatible(SyncEntity entry)
	{
		return SyncOrganization.class.isInstance(entry);
	}


	@Override
	public boolean commit(VCard contact) throws Exception
	{
		boolean changed = false;
		// Nothing is written unless a change or removal is pending; only then does commit return
		// true.
		if (mModified || mRemoved)
		{
			changed = true;
			if (mRemoved)
			{
				contact.removeEntity(mSourceEntry);
				mModified = false;
				mRemoved = false;
				mSourceEntry = null;
			}
			else
			{
				if (mModified)
				{
					if (mSourceEntry != null)
					{
						// The old property is dropped before the new one is added, so this entity
						// leaves one ORG property in the vCard.
						contact.removeEntity(mSourceEntry);
					}
					// The property is rebuilt from both current fields rather than edited in
					// place.
					mSourceEntry = (StructuredTextEntity) VCard.createEntity("", VCARD_PROPERTY, new String[] { mCompany, mDepartment });
					contact.addEntity(mSourceEntry);
				}
				mModified = false;
			}
		}
		return changed;
	}


	@Override
	public void copyFrom(SyncEntity anotherEntry) throws Exception
	{
		mCompany = ((SyncOrganization) anotherEntry).getCompany();
		mDepartment = ((SyncOrganization) anotherEntry).getDepartment();

		mModified = true;
	}


	@Override
	public String getSource()
	{
		return SyncOrganization.class.getName();
	}


	@Override
	public boolean sourceEquals(SyncEntity anotherEntry) throws Exception
	{
		// The source is a fixed class name, so any two organizations share a source and are told
		// apart only by isInSync.
		return (isCompatible(anotherEntry) && getSource().equals(anotherEntry.getSource()));
	}


	@Override
	public boolean isInSync(SyncEntity anotherEntry) throws Exception
	{
		// TextUtils.equals treats two nulls as equal, so a missing department on both sides counts
		// as in sync.
		return sourceEquals(anotherEntry) && TextUtils.equals(mCompany, ((SyncOrganization) anotherEntry).getCompany())
			&& TextUtils.equals(mDepartment, ((SyncOrganization) anotherEntry).getDepartment());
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
