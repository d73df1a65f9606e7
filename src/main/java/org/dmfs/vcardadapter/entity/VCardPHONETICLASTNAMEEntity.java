package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.logging.Logger;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncPhoneticLastName;

/**
 * <p>
 * Adapts a {@link SyncPhoneticLastName} contact entry to a {@link TextEntity} <code>X-PHONETIC-LAST-NAME</code> property.
 * </p>
 * An <code>X-PHONETIC-LAST-NAME</code> entry has only a value:
 *
 * <pre>
 * <code>X-PHONETIC-LAST-NAME:Doe</code>
 * </pre>
 *
 *
 */
public class VCardPHONETICLASTNAMEEntity extends VCardEntity implements SyncPhoneticLastName
{
	private final static String TAG = "org.dmfs.vcardadapter.entity.VCardPHONETICLASTNAMEEntity";


	/**
	 * The name of the vCard property this entity represents.
	 */
	public final static String VCARD_PROPERTY = "X-PHONETIC-LAST-NAME";

	private TextEntity mSourceEntry = null;

	private String mPLastName;


	/**
	 * <p>
	 * Instantiates a {@link SyncPhoneticLastName} from an {@link TextEntity} <code>X-PHONETIC-LAST-NAME</code> property.
	 * </p>
	 * 
	 * @param entry
	 *            The source entry.
	 * 
	 * @throws Exception
	 *             If the property can not be created.
	 */
	public VCardPHONETICLASTNAMEEntity(MimeDirEntity entry) throws Exception
	{
		super();
		if (!VCARD_PROPERTY.equals(entry.getPropertyName()))
		{
			throw new IOException("can not load contact");
		}

		// An entry named X-PHONETIC-LAST-NAME is expected to be a TextEntity; any other type fails
		// here with a ClassCastException.
		TextEntity text = (TextEntity) entry;

		mPLastName = text.getData();
		mSourceEntry = (TextEntity) entry;
		Logger.v(TAG, "Create VCardEntity PHONETIC_LAST_NAME from entry " + mPLastName);
	}


	/**
	 * <p>
	 * Instantiates a {@link SyncPhoneticLastName} from an existing contact source.
	 * </p>
	 * 
	 * @param syncEntity
	 *            An existing {@link SyncPhoneticLastName} instance.
	 * @throws Exception
	 */
	public VCardPHONETICLASTNAMEEntity(SyncEntity syncEntity) throws Exception
	{
		super(syncEntity);
	}


	@Override
	protected boolean isCompatible(SyncEntity syncEntity)
	{
		return syncEntity instanceof SyncPhoneticLastName;
	}


	@Override
	public boolean commit(VCard contact) throws Exception
	{
		boolean changed = false;

		// When phonetic name sync is disabled, commit returns false without clearing mModified or
		// mRemoved, so the change stays pending for a later commit.
		if (!SyncAdapter.SYNC_PHONETIC_NAMES)
		{
			// syncing this type of entity is disabled
			return changed;
		}

		if (mModified || mRemoved)
		{
			changed = true;
			// A null or empty last name removes the existing property instead of writing an empty
			// one, and clears both flags.
			if (mRemoved || TextUtils.isEmpty(mPLastName))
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
						// The previous property is removed before the replacement is added, so
						// only one remains.
						contact.removeEntity(mSourceEntry);
					}
					if (mPLastName != null)
					{
						mSourceEntry = (TextEntity) VCard.createEntity("", VCARD_PROPERTY, mPLastName);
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
		// Marks the entity modified; the vCard is not touched until commit.
		mPLastName = ((SyncPhoneticLastName) anotherEntity).getPhoneticLastName();
		mModified = true;
	}


	@Override
	public String getSource()
	{
		// A constant source means every phonetic last name matches in sourceEquals; the value
		// itself is compared in isInSync.
		return SyncPhoneticLastName.class.getName();
	}


	@Override
	public boolean sourceEquals(SyncEntity anotherSyncEntity) throws Exception
	{
		return (isCompatible(anotherSyncEntity) && getSource().equals(anotherSyncEntity.getSource()));
	}


	@Override
	public boolean isInSync(SyncEntity anotherEntity) throws Exception
	{
		// the name might be null, TextUtils.equals handles null-values
		return sourceEquals(anotherEntity) && TextUtils.equals(mPLastName, ((SyncPhoneticLastName) anotherEntity).getPhoneticLastName());
	}


	@Override
	public String getPhoneticLastName()
	{
		return mPLastName;
	}
}
