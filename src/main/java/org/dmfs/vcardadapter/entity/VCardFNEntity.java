package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncDisplayName;

/**
 * An entity to represent a display name stored in the FN field of a VCard
 * 
 * 
 */
public class VCardFNEntity extends VCardEntity implements SyncDisplayName {

	/**
	 * The TAG to use for logging
	 */
	private static final String TAG = "org.dmfs.vcardadapter.entity.VCardFNEntity";

	/**
	 * The name of the corresponding vcard property
	 */
	public final static String VCARD_PROPERTY = "FN";

	/**
	 * The FN entry this name was parsed from or last added to the vCard. It stays null for
	 * entities copied from a SyncEntity until their first commit.
	 */
	private TextEntity mSourceEntry = null;

	/**
	 * The display name represented by this entity.
	 */
	private String mDisplayName;

	/**
	 * 
	 * @param entry
	 * @throws IOException
	 */
	public VCardFNEntity(MimeDirEntity entry) throws Exception {

		// Other properties are rejected here, before the cast below assumes an FN entry is a
		// TextEntity.
		if (!VCARD_PROPERTY.equals(entry.getPropertyName())) {
			throw new IOException("can not load contact");
		}

		TextEntity nEntry = (TextEntity) entry;
		mDisplayName = nEntry.getData();
		mSourceEntry = (TextEntity) entry;
	}

	/**
	 * 
	 * @param syncClass
	 * @throws Exception
	 * @throws IOException
	 */
	public VCardFNEntity(SyncEntity syncClass) throws Exception {
		super(syncClass);

	}

	@Override
	protected boolean isCompatible(SyncEntity syncClass) {
		return SyncDisplayName.class.isInstance(syncClass);
	}

	/**
	 * Returns false only when nothing is pending. A removal deletes the source entry and resets
	 * all state. A modification replaces the old entry, and a null display name leaves FN deleted
	 * with nothing added.
	 */
	@Override
	public boolean commit(VCard vCard) throws Exception {
		if (!mModified && !mRemoved) {
			return false;
		}

		if (mRemoved) {
			vCard.removeEntity(mSourceEntry);
			mRemoved = false;
			mModified = false;
			mSourceEntry = null;
			return true;
		}

		if (mModified) {
			// if it exists, remove the old one
			if (mSourceEntry != null) {
				vCard.removeEntity(mSourceEntry);
			}

			if (mDisplayName != null) {
				// New entries are created with an empty group name.
				mSourceEntry = (TextEntity) VCard.createEntity("", VCARD_PROPERTY, mDisplayName);
				vCard.addEntity(mSourceEntry);
			}
		}

		mModified = false;
		return true;
	}

	@Override
	public void copyFrom(SyncEntity syncClass) throws Exception {
		mDisplayName = ((SyncDisplayName) syncClass).getDisplayName();
		mModified = true;
	}

	@Override
	public String getSource() {
		return "org.dmfs.sync.entities.contacts.SyncDisplayName";
	}

	@Override
	public boolean sourceEquals(SyncEntity syncEntity) throws Exception {
		// getSource is constant, so any two display names match by source and only isInSync
		// compares their values.
		return isCompatible(syncEntity) && getSource().equals(syncEntity.getSource());
	}

	@Override
	public boolean isInSync(SyncEntity syncEntity) throws Exception {
		// TextUtils.equals treats two nulls as equal, but null and an empty string as different.
		return sourceEquals(syncEntity) && TextUtils.equals(mDisplayName, ((SyncDisplayName) syncEntity).getDisplayName());
	}

	@Override
	public String getDisplayName() {
		return mDisplayName;
	}

}
