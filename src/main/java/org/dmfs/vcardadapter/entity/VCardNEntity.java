package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.vcard.StructuredTextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncStructuredName;

/**
 * An entity to represent an entry in the "N" field of a VCard. The N field contains the structured name including last name, first name, prefixes and
 * suffixes.<br/>
 * 
 * 
 */
public class VCardNEntity extends VCardEntity implements SyncStructuredName {

	/**
	 * The TAG to use for logging
	 */
	private static final String TAG = "org.dmfs.vcardadapter.entity.VCardNEntity";
	/**
	 * The name of the corresponding vcard property
	 */
	public final static String VCARD_PROPERTY = "N";

	/**
	 * The N entry this name was parsed from or last added to the vCard.
	 */
	private StructuredTextEntity mSourceEntry = null;

	/**
	 * The first name of the contact.
	 */
	private String mFirstName;

	/**
	 * The last name of the contact.
	 */
	private String mLastName;

	/**
	 * The middle names of the contact.
	 */
	private String mMiddleName;

	/**
	 * The suffix of the contact name.
	 */
	private String mSuffix;

	/**
	 * The prefix of the contact name.
	 */
	private String mPrefix;

	/**
	 * 
	 * @param entry
	 * @throws IOException
	 */
	public VCardNEntity(MimeDirEntity entry) throws Exception {

		// Other properties are rejected here, before the cast below assumes an N entry is a
		// StructuredTextEntity.
		if (!VCARD_PROPERTY.equals(entry.getPropertyName())) {
			throw new IOException("can not load contact");
		}

		StructuredTextEntity nEntry = (StructuredTextEntity) entry;
		// 0 : last name
		// 1 : first name
		// 2 : middle names
		// 3 : prefixes
		// 4 : suffixes

		mFirstName = nEntry.getData(1);
		mLastName = nEntry.getData(0);
		mMiddleName = nEntry.getData(2);
		mSuffix = nEntry.getData(4);
		mPrefix = nEntry.getData(3);

		mSourceEntry = (StructuredTextEntity) entry;
	}

	/**
	 * 
	 * @param syncClass
	 * @throws Exception
	 * @throws IOException
	 */
	public VCardNEntity(SyncEntity syncClass) throws Exception {
		super(syncClass);

	}

	@Override
	protected boolean isCompatible(SyncEntity syncClass) {
		return SyncStructuredName.class.isInstance(syncClass);
	}

	/**
	 * Returns false only when nothing is pending. Unlike FN, a modification always writes a new N
	 * entry, even when every part is null.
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

			// Parts are written in N order (last, first, middle, prefix, suffix), which matches
			// indices 0 to 4 read in the parsing constructor. Reordering this array would swap
			// name parts on the round trip.
			mSourceEntry = (StructuredTextEntity) VCard.createEntity("", VCARD_PROPERTY, new String[] { mLastName, mFirstName, mMiddleName, mPrefix, mSuffix });
			vCard.addEntity(mSourceEntry);
		}

		mModified = false;
		return true;
	}

	@Override
	public void copyFrom(SyncEntity syncClass) {
		mFirstName = ((SyncStructuredName) syncClass).getFirstName();
		mLastName = ((SyncStructuredName) syncClass).getLastName();
		mMiddleName = ((SyncStructuredName) syncClass).getMiddleName();
		mSuffix = ((SyncStructuredName) syncClass).getSuffix();
		mPrefix = ((SyncStructuredName) syncClass).getPrefix();
		mModified = true;
	}

	@Override
	public String getSource() {
		// The source is constant, so any two structured names match by source and isInSync
		// compares each part.
		return "org.dmfs.sync.entities.SyncStructuredName";
	}

	@Override
	public boolean sourceEquals(SyncEntity syncEntity) throws Exception {
		return isCompatible(syncEntity) && getSource().equals(syncEntity.getSource());
	}

	@Override
	public boolean isInSync(SyncEntity syncEntity) throws Exception {
		// Every part goes through TextUtils.equals, so null matches null but not an empty string.
		return sourceEquals(syncEntity) && TextUtils.equals(mFirstName, ((SyncStructuredName) syncEntity).getFirstName())
				&& TextUtils.equals(mLastName, ((SyncStructuredName) syncEntity).getLastName())
				&& TextUtils.equals(mMiddleName, ((SyncStructuredName) syncEntity).getMiddleName())
				&& TextUtils.equals(mSuffix, ((SyncStructuredName) syncEntity).getSuffix())
				&& TextUtils.equals(mPrefix, ((SyncStructuredName) syncEntity).getPrefix());
	}

	@Override
	public String getFirstName() {
		return mFirstName;
	}

	@Override
	public String getLastName() {
		return mLastName;
	}

	@Override
	public String getMiddleName() {
		return mMiddleName;
	}

	@Override
	public String getPrefix() {
		return mPrefix;
	}

	@Override
	public String getSuffix() {
		return mSuffix;
	}

}
