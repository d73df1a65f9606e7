package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncNote;

/**
 * A class to deal with notes in a VCard.
 * 
 *
 */
public class VCardNOTEEntity extends VCardEntity implements SyncNote {

	/**
	 * The TAG to use for logging
	 */
	private static final String TAG = "org.dmfs.vcardadapter.entity.VCardNOTEEntity";
	/**
	 * The name of the corresponding vcard property
	 */
	public final static String VCARD_PROPERTY = "NOTE";

	/**
	 * The NOTE entry this note was parsed from or last added to the vCard.
	 */
	private TextEntity mSourceEntry = null;

	/**
	 * The the note entry.
	 */
	private String mNote;

	/**
	 * 
	 * @param entry The VCard entry to be used
	 * @throws IOException
	 */
	public VCardNOTEEntity(MimeDirEntity entry) throws Exception {

		// Other properties are rejected here, before the cast below assumes a TextEntity.
		if (!VCARD_PROPERTY.equals(entry.getPropertyName())) {
			throw new IOException("can not load contact");
		}
		TextEntity nEntry = (TextEntity) entry;
		mNote = nEntry.getData();
		mSourceEntry = (TextEntity) entry;

	}

	/**
	 * 
	 * @param syncClass
	 * @throws Exception
	 * @throws IOException
	 */
	public VCardNOTEEntity(SyncEntity syncClass) throws Exception {
		super(syncClass);

	}

	@Override
	protected boolean isCompatible(SyncEntity syncClass) {
		return SyncNote.class.isInstance(syncClass);
	}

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
			// A null note deletes the old entry without adding a replacement.
			if (mNote != null) {
				mSourceEntry = (TextEntity) VCard.createEntity("", VCARD_PROPERTY, mNote);
				vCard.addEntity(mSourceEntry);
			}
		}

		mModified = false;
		return true;
	}

	@Override
	public void copyFrom(SyncEntity syncClass) throws Exception {
		mNote = ((SyncNote) syncClass).getNote();
		mModified = true;
	}

	@Override
	public String getSource() {
		// The source is constant, so any two notes match by source and only isInSync compares
		// their text.
		return "org.dmfs.sync.entities.contacts.SyncNote";
	}

	@Override
	public boolean sourceEquals(SyncEntity syncEntity) throws Exception {
		return isCompatible(syncEntity) && getSource().equals(syncEntity.getSource());
	}

	@Override
	public boolean isInSync(SyncEntity syncEntity) throws Exception {
		// TextUtils.equals treats two null notes as equal, but null and an empty string as
		// different.
		return sourceEquals(syncEntity) && TextUtils.equals(mNote, ((SyncNote) syncEntity).getNote());
	}

	@Override
	public String getNote() {
		return mNote;
	}

}
