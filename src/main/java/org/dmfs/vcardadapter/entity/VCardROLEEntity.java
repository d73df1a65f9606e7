package org.dmfs.vcardadapter.entity;

import java.io.IOException;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncOrganization;
import org.dmfs.sync.entities.contacts.SyncRole;

/**
 * <p>
 * Adapts a {@link SyncRole} contact entry to a {@link TextEntity} <code>ROLE</code> property.
 * </p>
 * An <code>ROLE</code> entry has only a value:
 *
 * <pre>
 * <code>ROLE:marketing</code>
 * </pre>
 *
 */
public class VCardROLEEntity extends VCardEntity implements SyncRole
{
	private final static String TAG = "org.dmfs.vcardadapter.entity.VCardROLEEntity";


	/**
	 * The name of the vCard property this entity represents.
	 */
	public final static String VCARD_PROPERTY = "ROLE";

	private TextEntity mSourceEntry = null;

	private String mRole;


	/**
	 * <p>
	 * Instantiates a {@link SyncRole} from an {@link TextEntity} <code>ROLE</code> property.
	 * </p>
	 * 
	 * @param entry
	 *            The source entry.
	 * 
	 * @throws Exception
	 *             If the property can not be created.
	 */
	public VCardROLEEntity(MimeDirEntity entry) throws Exception
	{
		super();
		if (!VCARD_PROPERTY.equals(entry.getPropertyName()))
		{
			throw new IOException("can not load contact");
		}

		// An entry named ROLE is expected to be a TextEntity; any other type fails here with a
		// ClassCastException.
		TextEntity text = (TextEntity) entry;

		mRole = text.getData();
		mSourceEntry = (TextEntity) entry;
	}


	/**
	 * <p>
	 * Instantiates a {@link SyncRole} from an existing contact source.
	 * </p>
	 * 
	 * @param syncEntity
	 *            An existing {@link SyncRole} instance.
	 * @throws Exception
	 */
	public VCardROLEEntity(SyncEntity syncEntity) throws Exception
	{
		super(syncEntity);
	}


	@Override
	protected boolean isCompatible(SyncEntity syncEntity)
	{
		return syncEntity instanceof SyncRole;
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
						contact.removeEntity(mSourceEntry);
					}
					// With a null role the old property is removed and no new one is added, so the
					// vCard ends up without a ROLE from this entity.
					if (mRole != null)
					{
						mSourceEntry = (TextEntity) VCard.createEntity("", VCARD_PROPERTY, mRole);
						contact.addEntity(mSourceEntry);
					}
				}
				mModified = false;
			}
		}

		return changed;
	}


	@Override
	public void copyFrom(SyncEntity anotherEntity) throws Exception
	{
		// Only the field and the flag change here; the vCard is updated in commit.
		mRole = ((SyncRole) anotherEntity).getRole();
		mModified = true;
	}


	@Override
	public String getSource()
	{
		// The role value is part of the source, so a different role is a different source.
		return SyncOrganization.class.getName() + ":" + mRole;
	}


	@Override
	public boolean sourceEquals(SyncEntity anotherSyncEntity) throws Exception
	{
		return (isCompatible(anotherSyncEntity) && getSource().equals(anotherSyncEntity.getSource()));
	}


	@Override
	public boolean isInSync(SyncEntity anotherEntity) throws Exception
	{
		// Because the value is already in getSource, matching sources are enough for the entity to
		// be in sync.
		return sourceEquals(anotherEntity);
	}


	@Override
	public String getRole()
	{
		return mRole;
	}
}
