/*
 * Maps a single NICKNAME property between a vCard and the sync layer's NicknameData. copyFrom
 * stores a new nickname and marks the entity dirty, and writeTo then replaces or removes the
 * property in the card. The nickname itself is part of the sync type, so matching compares the
 * text.
 */
package org.dmfs.vcardadapter.entity;

import java.io.IOException;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.NicknameData;

public class NicknameEntity extends VCardEntity implements NicknameData
{
	private String nickname;

	/**
	 * The property last read or written, kept so that writeTo can remove it before it adds a
	 * replacement.
	 */
	private TextEntity nicknameEntity = null;


	public NicknameEntity(SyncEntity nickname) throws IOException, org.dmfs.dav.exception.DavException,
		org.dmfs.dav.exception.DavAuthException, org.dmfs.sync.SyncException, org.dmfs.util.VCardException,
		org.dmfs.mimedir.exceptions.MimeDirParseException, org.dmfs.mimedir.exceptions.MimeDirException
	{
		super(nickname);
	}


	public NicknameEntity(MimeDirEntity nickname) throws IOException, org.dmfs.util.VCardException,
		org.dmfs.mimedir.exceptions.MimeDirException
	{
		if ("NICKNAME".equals(nickname.getName()))
		{
			this.nickname = ((TextEntity) nickname).getValue();
		}
		else
		{
			throw new IOException("can not load contact");
		}

		nicknameEntity = (TextEntity) nickname;
	}


	@Override
	public final String getNickname()
	{
		return nickname;
	}


	@Override
	public final void copyFrom(SyncEntity newNickname)
	{
		nickname = ((NicknameData) newNickname).getNickname();
		dirty = true;
	}


	@Override
	public final boolean writeTo(VCard card) throws org.dmfs.mimedir.exceptions.MimeDirParseException
	{
		// Returns true only when the card was changed or a pending deletion was handled.
		if (dirty || deleted)
		{
			if (deleted)
			{
				card.removeEntity(nicknameEntity);
				deleted = false;
				dirty = false;
				nicknameEntity = null;
			}
			else
			{
				if (dirty)
				{
					if (nicknameEntity != null)
					{
						/*
						 * remove the old property, the new one is added below
						 */
						card.removeEntity(nicknameEntity);
					}

					// A null nickname only removes the old property and adds nothing.
					if (nickname != null)
					{
						nicknameEntity = (TextEntity) VCard.createEntity("", "NICKNAME", nickname);
						card.addEntity(nicknameEntity);
					}
				}

				// Clearing dirty keeps a second writeTo from adding the property twice.
				dirty = false;
			}
			return true;
		}

		return false;
	}


	@Override
	protected final boolean isCompatible(SyncEntity nickname)
	{
		return NicknameData.class.isInstance(nickname);
	}


	@Override
	public final boolean isSameKind(SyncEntity nickname)
	{
		return NicknameData.class.isInstance(nickname) && getSyncType().equals(nickname.getSyncType());
	}


	@Override
	public final boolean isSameValue(SyncEntity nickname)
	{
		// The sync type already contains the nickname, so a match of kind implies a match of
		// value.
		return isSameKind(nickname);
	}


	@Override
	public final String getSyncType()
	{
		// Two nicknames count as the same kind only when their text is identical.
		return "org.dmfs.sync.entities.contacts.SyncNickname:" + nickname;
	}
}
