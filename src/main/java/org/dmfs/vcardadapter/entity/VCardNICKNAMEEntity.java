/*
 * Maps a vCard NICKNAME property onto SyncNickname. An instance is built either from a parsed
 * vCard entry, which is kept as the backing entry, or from a sync entity through the superclass
 * constructor. copyFrom loads a new value and marks the entity modified, and commit later writes
 * pending changes into a VCard. Matching uses getSource, which includes the nickname text.
 */
package org.dmfs.vcardadapter.entity;

import java.io.IOException;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncNickname;

/**
 * An entity to represent a nickname stored in a vcards NICKNAME field
 * 
 * 
 * 
 */
public class VCardNICKNAMEEntity extends VCardEntity implements SyncNickname {

	/**
	 * The TAG to use for logging
	 */
	private static final String TAG = "org.dmfs.vcardadapter.entity.VCardNICKNAMEEntity";
	/**
	 * The name of the corresponding vcard property
	 */
	public final static String VCARD_PROPERTY = "NICKNAME";

	/**
	 * The vCard entry currently backing this nickname; commit removes it before writing a
	 * replacement and sets it to null after a removal.
	 */
	private TextEntity mSourceEntry = null;

	/**
	 * The nick name of the contact.
	 */
	private String mNickname;

	/**
	 * 
	 * @param entry
	 * @throws IOException
	 */
	public VCardNICKNAMEEntity(MimeDirEntity entry) throws Exception {

		if (!VCARD_PROPERTY.equals(entry.getPropertyName())) {
			throw new IOException("can not load contact");
		}

		TextEntity nEntry = (TextEntity) entry;
		mNickname = nEntry.getData();

		mSourceEntry = (TextEntity) entry;
	}

	/**
	 * 
	 * @param syncClass
	 * @throws Exception
	 * @throws IOException
	 */
	public VCardNICKNAMEEntity(SyncEntity syncClass) throws Exception {
		super(syncClass);

	}

	@Override
	protected boolean isCompatible(SyncEntity syncClass) {
		return SyncNickname.class.isInstance(syncClass);
	}

	@Override
	public boolean commit(VCard vCard) throws Exception {
		// Nothing is pending, so false tells the caller the vCard was left untouched.
		if (!mModified && !mRemoved) {
			return false;
		}

		// Removal takes precedence over modification, and both flags are cleared so a following
		// commit does nothing.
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
			// A null nickname leaves the old entry removed without adding a new one.
			if (mNickname != null) {
				mSourceEntry = (TextEntity) VCard.createEntity("", VCARD_PROPERTY, mNickname);
				vCard.addEntity(mSourceEntry);
			}
		}

		mModified = false;
		return true;
	}

	@Override
	public void copyFrom(SyncEntity syncClass) throws Exception {
		mNickname = ((SyncNickname) syncClass).getNickname();
		mModified = true;
	}

	@Override
	public String getSource() {
		// Example: "Bob" gives "org.dmfs.sync.entities.contacts.SyncNickname:Bob". A changed
		// nickname therefore yields a different source, so isInSync reduces to sourceEquals.
		return "org.dmfs.sync.entities.contacts.SyncNickname:" + mNickname;
	}

	@Override
	public boolean sourceEquals(SyncEntity syncEntity) throws Exception {
		return isCompatible(syncEntity) && getSource().equals(syncEntity.getSource());
	}

	@Override
	public boolean isInSync(SyncEntity syncEntity) throws Exception {
		return sourceEquals(syncEntity);
	}

	@Override
	public String getNickname() {
		return mNickname;
	}

}
