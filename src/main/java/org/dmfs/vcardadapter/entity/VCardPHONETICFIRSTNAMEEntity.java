package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.logging.Logger;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncPhoneticFirstName;

public class VCardPHONETICFIRSTNAMEEntity extends VCardEntity implements SyncPhoneticFirstName
{
	private final static String TAG = "org.dmfs.vcardadapter.entity.VCardPHONETICFIRSTNAMEEntity";


	/**
	 * The name of the vCard property this entity represents.
	 */
	public final static String VCARD_PROPERTY = "X-PHONETIC-FIRST-NAME";

	private TextEntity mSourceEntry = null;

	private String mPFirstName;


	/**
	 * <p>
	 * Instantiates a {@link SyncPhoneticFirstName} from an {@link TextEntity} <code>X-PHONETIC-FIRST-NAME</code> property.
	 * </p>
	 * 
	 * @param entry
	 *            The source entry.
	 * @throws Exception
	 *             If the property can not be created.
	 */
	public VCardPHONETICFIRSTNAMEEntity(MimeDirEntity entry) throws Exception
	{
		super();
		if (!VCARD_PROPERTY.equals(entry.getPropertyName()))
		{
			throw new IOException("can not load contact");
		}

		// An entry named X-PHONETIC-FIRST-NAME is expected to be a TextEntity; any other type
		// fails here with a ClassCastException.
		TextEntity text = (TextEntity) entry;

		mPFirstName = text.getData();
		mSourceEntry = (TextEntity) entry;
		Logger.v(TAG, "Create VCardEntity PHONETIC_FIRST_NAME from entry " + mPFirstName);

	}


	/**
	 * <p>
	 * Instantiates a {@link SyncPhoneticFirstName} from an existing contact source.
	 * </p>
	 * 
	 * @param syncEntity
	 *            An existing {@link SyncPhoneticFirstName} instance.
	 * 
	 * @throws Exception
	 *             If the property can not be created.
	 */
	public VCardPHONETICFIRSTNAMEEntity(SyncEntity syncEntity) throws Exception
	{
		super(syncEntity);
	}


	@Override
	protected boolean isCompatible(SyncEntity syncEntity)
	{
		return syncEntity instanceof SyncPhoneticFirstName;
	}


	@Override
	public boolean commit(VCard contact) throws Exception
	{
		boolean changed = false;

		// While phonetic name sync is off, commit returns false and keeps mModified and mRemoved
		// set, so pending changes are still written once sync is on.
		if (!SyncAdapter.SYNC_PHONETIC_NAMES)
		{
			// syncing this type of entity is disabled
			return changed;
		}

		if (mModified || mRemoved)
		{
			changed = true;
			// A null or empty name is handled like a removal, so no empty property is written.
			if (mRemoved || TextUtils.isEmpty(mPFirstName))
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
						// The old property is removed first so the vCard never holds two of these
						// properties from one entity.
						contact.removeEntity(mSourceEntry);
					}
					if (mPFirstName != null)
					{
						mSourceEntry = (TextEntity) VCard.createEntity("", VCARD_PROPERTY, mPFirstName);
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
		// Only the field and the flag change here; the vCard itself is updated in commit.
		mPFirstName = ((SyncPhoneticFirstName) anotherEntity).getPhoneticFirstName();
		mModified = true;
	}


	@Override
	public String getSource()
	{
		// The source is a fixed class name, so sourceEquals matches any phonetic first name and
		// isInSync compares the values.
		return SyncPhoneticFirstName.class.getName();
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
		return sourceEquals(anotherEntity) && TextUtils.equals(mPFirstName, ((SyncPhoneticFirstName) anotherEntity).getPhoneticFirstName());
	}


	@Override
	public String getPhoneticFirstName()
	{
		return mPFirstName;
	}

}
