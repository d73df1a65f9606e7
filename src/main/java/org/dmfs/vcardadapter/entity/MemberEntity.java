/*
 * Wraps one group-member reference from a vCard as MemberData, taken from a MEMBER or
 * X-ADDRESSBOOKSERVER-MEMBER property. Only reading is supported: writeTo never touches the card.
 * Matching depends only on the member uid, which is built into the sync type.
 */
package org.dmfs.vcardadapter.entity;

import java.io.IOException;

import org.dmfs.logging.Logger;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.MemberData;

public class MemberEntity extends VCardEntity implements MemberData
{
	private String uid;

	private TextEntity memberEntity = null;


	public MemberEntity(SyncEntity member) throws IOException, org.dmfs.dav.exception.DavException,
		org.dmfs.dav.exception.DavAuthException, org.dmfs.sync.SyncException, org.dmfs.util.VCardException,
		org.dmfs.mimedir.exceptions.MimeDirParseException, org.dmfs.mimedir.exceptions.MimeDirException
	{
		super(member);
	}


	public MemberEntity(MimeDirEntity member) throws IOException, org.dmfs.util.VCardException,
		org.dmfs.mimedir.exceptions.MimeDirException
	{
		String propType = member.getName();
		if ("MEMBER".equals(propType) || "X-ADDRESSBOOKSERVER-MEMBER".equals(propType))
		{
			uid = ((TextEntity) member).getValue();
			// Strips the 9-character "urn:uuid:" prefix, so "urn:uuid:abc" is stored as "abc".
			if (uid.startsWith("urn:uuid:"))
			{
				uid = uid.substring(9);
			}
		}
		else
		{
			throw new IOException("can not load member");
		}

		memberEntity = (TextEntity) member;

		Logger.v("org.dmfs.vcardadapter.entity.VCardMemberEntity", "Create Member entry " + uid);
	}


	@Override
	public final String getUid()
	{
		return uid;
	}


	@Override
	public final void copyFrom(SyncEntity member)
	{
		uid = ((MemberData) member).getUid();
		dirty = true;
	}


	@Override
	public final boolean writeTo(VCard vCard)
	{
		// Member changes are never written back into the card. The method always returns false, so
		// a copyFrom here has no effect on the vCard.
		return false;
	}


	@Override
	protected final boolean isCompatible(SyncEntity member)
	{
		return member instanceof MemberData;
	}


	@Override
	public final boolean isSameKind(SyncEntity member)
	{
		return member instanceof MemberData && getSyncType().equals(member.getSyncType());
	}


	@Override
	public final boolean isSameValue(SyncEntity member)
	{
		// The uid is the whole value and is part of the sync type, so kinds that match also have
		// matching values.
		return isSameKind(member);
	}


	@Override
	public final String getSyncType()
	{
		// The uid is appended with no separator.
		return "org.dmfs.sync.entities.contacts.SyncMember" + uid;
	}
}
