package org.dmfs.vcardadapter.entity;

import java.io.IOException;
import java.net.URI;

import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.logging.Logger;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.vcard.IM;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncIM;

/**
 * An entity to represent an instant messaging account stored in the IMPP filed (or X-AIM, ...) of a VCard
 * 
 * 
 */
public class VCardIMEntity extends VCardEntity implements SyncIM {

	/**
	 * The TAG to use for logging
	 */
	private static final String TAG = "org.dmfs.vcardadapter.entity.VCardIMEntity";

	/**
	 * The name of the corresponding vcard property
	 */
	public final static String VCARD_PROPERTY = "IMPP";

	/**
	 * The IM entry this account was parsed from or last added to the vCard.
	 */
	private TextEntity mSourceEntry = null;

	/**
	 * The per-service IM entry last added to the vCard alongside the IMPP entry, if any.
	 */
	private TextEntity mPropertyEntry = null;

	/**
	 * The custom type of this instant messaging account
	 */
	private String mCustom;

	/**
	 * The instant messaging address of this entry.
	 */
	private String mAddr;

	/**
	 * The type of this instant messaging entry. See {@link CommonDataKinds#Im}.
	 */
	private int mType;

	/**
	 * The protocol for the instant messaging entry. See {@link CommonDataKinds#Im}.
	 */
	private int mImType;

	/**
	 * 
	 * @param entry
	 * @throws IOException
	 */
	public VCardIMEntity(MimeDirEntity entry) throws Exception {

		String propName = entry.getPropertyName();
		if (VCARD_PROPERTY.equals(propName)) {
			TextEntity nEntry = (TextEntity) entry;
			URI uri = URI.create(nEntry.getData());
			mAddr = uri.getSchemeSpecificPart();
			mImType = IM.getAndroidIMType(uri.getScheme(), nEntry.getParam("X-SERVICE-TYPE"));
			// -1 means no predefined protocol matched, so a custom protocol name is looked up
			// instead. getSource relies on the same convention.
			if (mImType == -1) {
				mCustom = IM.getAndroidCustomIMType(uri.getScheme(), nEntry.getParam("X-SERVICE-TYPE"));
			}
			mType = ((TextEntity) entry).getType();

		}
		// test for additional types like X-AIM, ...
		else if (IM.vCardTypeExists(propName)) {
			TextEntity nEntry = (TextEntity) entry;
			mImType = IM.getAndroidIMType(propName, null);
			if (mImType == -1) {
				mCustom = IM.getAndroidCustomIMType(propName, null);
			}

			mAddr = nEntry.getData();
			mType = nEntry.getType();
		}
		else {
			throw new IOException("can not load im from '" + entry.toString()+"'");
		}
		mSourceEntry = (TextEntity) entry;

		Logger.v(TAG, "Create VCard entity IM from entry " + mAddr + "  " + mImType + "  " + mCustom+"  from '"+entry.toString()+"'");
	}

	/**
	 * 
	 * @param syncClass
	 * @throws Exception
	 * @throws IOException
	 */
	public VCardIMEntity(SyncEntity syncClass) throws Exception {
		super(syncClass);

	}

	@Override
	protected boolean isCompatible(SyncEntity syncClass) {
		return SyncIM.class.isInstance(syncClass);
	}

	/**
	 * While IM sync is switched off, nothing is written and the pending flags stay set for a later
	 * commit.
	 */
	@Override
	public boolean commit(VCard vCard) throws Exception {
		// Skip IM if we don't want to sync it
		if (!SyncAdapter.SYNC_IM)
			return false;

		if (!mModified && !mRemoved) {
			return false;
		}

		if (mRemoved) {
			vCard.removeEntity(mSourceEntry);
			if (mPropertyEntry != null) {
				vCard.removeEntity(mPropertyEntry);
			}
			mRemoved = false;
			mModified = false;
			mSourceEntry = null;
			mPropertyEntry = null;
			return true;
		}

		if (mModified) {
			// if it exists, remove the old one
			if (mSourceEntry != null) {
				vCard.removeEntity(mSourceEntry);
			}
			if (mPropertyEntry != null) {
				vCard.removeEntity(mPropertyEntry);
			}
			mSourceEntry = null;
			mPropertyEntry = null;
			if (mAddr != null) {
				Logger.v(TAG, "create im " + mImType + "   " + mCustom);
				// One account can be written twice: once as a per-service property when such a
				// type exists, and once as an IMPP URI when a service type is known.
				String imType = IM.getVCardIMType(mImType, mCustom);
				String service = IM.getVCardServiceType(mImType, mCustom);

				if (IM.vCardTypeExists(imType)) {
					mSourceEntry = (TextEntity) VCard.createEntity("", imType, mAddr);
					if (mType != 3) {
						mSourceEntry.setType(mType);
					}
					vCard.addEntity(mSourceEntry);

				}
				if (service != null) {
					// The IMPP value is the service's scheme prefix followed directly by the
					// address.
					mPropertyEntry = mSourceEntry;
					mSourceEntry = (TextEntity) VCard.createEntity("", VCARD_PROPERTY, IM.getSchemaForService(service)+mAddr);
					if (mType != 3) {
						mSourceEntry.setType(mType);
					}
					mSourceEntry.setParam("X-SERVICE-TYPE", service);
					vCard.addEntity(mSourceEntry);
				}
			}
		}

		mModified = false;
		return true;
	}

	@Override
	public void copyFrom(SyncEntity syncClass) throws Exception {
		mAddr = ((SyncIM) syncClass).getAddr();
		mType = ((SyncIM) syncClass).getType();
		mImType = ((SyncIM) syncClass).getIMType();
		mCustom = ((SyncIM) syncClass).getCustom();
		mModified = true;
	}

	@Override
	public String getSource() {
		// The source key joins the protocol (the custom name when mImType is -1) and the address.
		// For example, protocol 0 with address "a@b" gives
		// "org.dmfs.sync.entities.contacts.SyncIM0:a@b". Differences in type are left to isInSync.
		return "org.dmfs.sync.entities.contacts.SyncIM" + (mImType == -1 ? mCustom : mImType) + ":" + mAddr;
	}

	@Override
	public boolean sourceEquals(SyncEntity syncEntity) throws Exception {
		return isCompatible(syncEntity) && getSource().equals(syncEntity.getSource());
	}

	@Override
	public boolean isInSync(SyncEntity syncEntity) throws Exception {
		return sourceEquals(syncEntity) && mType == ((SyncIM) syncEntity).getType();
	}

	@Override
	public int getType() {
		return mType;
	}

	@Override
	public String getAddr() {
		return mAddr;
	}

	@Override
	public int getIMType() {
		return mImType;
	}

	@Override
	public String getCustom() {
		return mCustom;
	}

}
