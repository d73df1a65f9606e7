package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.logging.Logger;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncPhoneticMiddleName;

/**
 * <p>
 * Adapts a {@link SyncPhoneticMiddleName} contact entry to a {@link TextEntity} <code>X-PHONETIC-MIDDLE-NAME</code> property.
 * </p>
 * An <code>X-PHONETIC-MIDDLE-NAME</code> entry has only a value:
 *
 * <pre>
 * <code>X-PHONETIC-MIDDLE-NAME:Povl</code>
 * </pre>
 *
 *
 */
public class VCardPHONETICMIDDLENAMEEntity extends VCardEntity implements SyncPhoneticMiddleName
{
	private final static String TAG = "org.dmfs.vcardadapter.entity.VCardPHONETICMIDDLENAMEEntity";


	/**
	 * The name of the vCard property this entity represents.
	 */
	public final static String VCARD_PROPERTY = "X-PHONETIC-MIDDLE-NAME";

	private TextEntity mSourceEntry = null;

	private String mPMiddleName;


	/**
	 * <p>
	 * Instantiates a {@link SyncPhoneticMiddleName} from an {@link TextEntity} <code>X-PHONETIC-MIDDLE-NAME</code> property.
	 * </p>
	 * 
	 * @param entry
	 *            The source entry.
	 * 
	 * @throws Exception
	 *             If the property can not be created.
	 */
	public VCardPHONETICMIDDLENAMEEntity(MimeDirEntity entry) throws Exception
	{
		super();
		if (!VCARD_PROPERTY.equals(entry.getPropertyName()))
		{
			throw new IOException("can not load contact");
		}

		// An entry named X-PHONETIC-MIDDLE-NAME is expected to be a TextEntity; any other type
		// fails here with a ClassCastException.
		TextEntity text = (TextEntity) entry;

		mPMiddleName = text.getData();
		mSourceEntry = (TextEntity) entry;
		Logger.v(TAG, "Create VCardEntity PHONETIC_MIDDLE_NAME from entry " + mPMiddleName);
	}


	/**
	 * <p>
	 * Instantiates a {@link SyncPhoneticMiddleName} from an existing contact source.
	 * </p>
	 * 
	 * @param syncEntity
	 *            An existing {@link SyncPhoneticMiddleName} instance.
	 * @throws Exception
	 */
	public VCardPHONETICMIDDLENAMEEntity(SyncEntity syncEntity) throws Exception
	{
		super(syncEntity);
	}


	@Override
	protected boolean isCompatible(SyncEntity syncEntity)
	{
		return syncEntity instanceof SyncPhoneticMiddleName;
	}


	@Override
	public boolean commit(VCard contact) throws Exception
	{
		boolean changed = false;

		// If phonetic names are not synced, commit reports no change and leaves mModified and
		// mRemoved as they were, so nothing pending is lost.
		if (!SyncAdapter.SYNC_PHONETIC_NAMES)
		{
			// syncing this type of entity is disabled
			return changed;
		}

		if (mModified || mRemoved)
		{
			changed = true;
			// An empty or null middle name counts as a removal: the current property is dropped
			// and the source entry reset to null.
			if (mRemoved || TextUtils.isEmpty(mPMiddleName))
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
						// The existing property is removed before the new one is added, so the
						// vCard keeps a single entry from this entity.
						contact.removeEntity(mSourceEntry);
					}
					if (mPMiddleName != null)
					{
						mSourceEntry = (TextEntity) VCard.createEntity("", VCARD_PROPERTY, mPMiddleName);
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
		// The new value is only recorded here and flagged; commit writes it to the vCard.
		mPMiddleName = ((SyncPhoneticMiddleName) anotherEntity).getPhoneticMiddleName();
		mModified = true;
	}


	@Override
	public String getSource()
	{
		// Being a fixed class name, the source matches every phonetic middle name, so equality of
		// the names is left to isInSync.
		return SyncPhoneticMiddleName.class.getName();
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
		return sourceEquals(anotherEntity)
			&& TextUtils.equals(mPMiddleName, ((SyncPhoneticMiddleName) anotherEntity).getPhoneticMiddleName());
	}


	@Override
	public String getPhoneticMiddleName()
	{
		return mPMiddleName;
	}

}
