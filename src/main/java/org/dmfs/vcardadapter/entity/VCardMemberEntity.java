/*
 * Wraps a group membership held in a vCard MEMBER or X-ADDRESSBOOKSERVER-MEMBER property as a
 * SyncMember, keeping only the member UID. An instance comes either from a parsed vCard entry or
 * from another sync entity through the superclass constructor. Matching against other sync
 * entities compares getSource strings, which embed the UID, and commit never writes anything back
 * to the vCard.
 */
package org.dmfs.vcardadapter.entity;

import java.io.IOException;

import org.dmfs.logging.Logger;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncMember;

/**
 * 
 * A class to manage Memberships to groups in a vcard.
 * 
 *
 */
public class VCardMemberEntity extends VCardEntity implements SyncMember {

	/**
	 * The TAG to use for logging
	 */
	private static final String TAG = "org.dmfs.vcardadapter.entity.VCardMemberEntity";
	/**
	 * The name of the corresponding vcard property
	 */
	public final static String VCARD_PROPERTY = "MEMBER";

	private TextEntity mSourceEntry = null;
	
	private String mMemberUid;
	
	/**
	 * Constructor to initialize this contacts membersship to a group
	 * 
	 * @param entry the vcard entry of the Membership
	 * @throws IOException
	 */

	public VCardMemberEntity(MimeDirEntity entry) throws Exception {

		// Both the standard property name and the X-ADDRESSBOOKSERVER-MEMBER variant are accepted;
		// any other property is rejected.
		if (!VCARD_PROPERTY.equals(entry.getPropertyName()) && ! "X-ADDRESSBOOKSERVER-MEMBER".equals(entry.getPropertyName()) ) {
			throw new IOException("can not load member");
		}
		
		TextEntity nEntry = (TextEntity) entry;
		mMemberUid = nEntry.getData();
		// Example: "urn:uuid:1234" becomes "1234"; a value without the prefix is kept unchanged.
		if (mMemberUid.startsWith("urn:uuid:")) {
			mMemberUid = mMemberUid.substring("urn:uuid:".length()); 
		}
		
		mSourceEntry = (TextEntity) entry;
		
		Logger.v(TAG, "Create Member entry "+mMemberUid);
	}
	
	public VCardMemberEntity(SyncEntity syncEntity) throws Exception {
		super(syncEntity);
		
	}
	
	@Override
	protected boolean isCompatible(SyncEntity syncEntity) {
		return (syncEntity instanceof SyncMember);
	}

	@Override
	public boolean commit(VCard vCard) throws Exception {
		
		// Returns false in every case, so values set by copyFrom or a removal never reach the
		// vCard and mModified stays set.
		return false;
	}

	@Override
	public void copyFrom(SyncEntity syncClass) {
		mMemberUid = ((SyncMember)syncClass).getMemberUid();
		mModified = true;
	}

	@Override
	public String getSource() {
		// The UID is part of the source, so two memberships match only when their UIDs are equal;
		// that is why isInSync needs no further check.
		return "org.dmfs.sync.entities.contacts.SyncMember" + mMemberUid;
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
	public String getMemberUid() {
		return mMemberUid;
	}

}
