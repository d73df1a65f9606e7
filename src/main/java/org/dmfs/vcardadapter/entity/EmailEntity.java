/*
 * Maps one vCard EMAIL property, plus an optional X-ABLABEL property in the same group, to the
 * sync framework's email entry. A parsed card supplies the address through the constructor and the
 * label through applyLabel, and copyFrom marks the entity dirty. writeTo then rewrites both
 * properties. The sync type includes the address, so isSameKind matches addresses, while
 * isSameValue also compares type and custom label.
 */
package org.dmfs.vcardadapter.entity;

import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.dav.exception.DavAuthException;
import org.dmfs.dav.exception.DavException;
import org.dmfs.logging.Logger;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.exceptions.MimeDirParseException;
import org.dmfs.mimedir.vcard.EmailTypes;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.SyncException;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncEmail;
import org.dmfs.util.VCardException;

public class EmailEntity extends VCardEntity implements SyncEmail
{
	/**
	 * Email type code; 0 means the custom text in label applies.
	 */
	private int type;
	private String address;
	private String label;
	private TextEntity emailEntity = null;
	private TextEntity labelEntity = null;


	public EmailEntity(SyncEntity entity) throws IOException, DavAuthException, DavException, SyncException, VCardException, MimeDirParseException, MimeDirException
	{
		super(entity);
	}


	public EmailEntity(MimeDirEntity entity) throws IOException, VCardException, MimeDirException
	{
		if (!"EMAIL".equals(entity.getName()))
		{
			throw new IOException("can not load contact");
		}
		TextEntity email = (TextEntity) entity;
		address = email.getValue();
		type = email.getType();

		emailEntity = (TextEntity) entity;
	}


	@Override
	public final String getAddress()
	{
		return address;
	}


	@Override
	public final void applyLabel(TextEntity entry) throws VCardException, MimeDirException
	{
		String labelString = entry.getValue();
		// A type of 0 means the label matched no known email type, so its text is kept as a custom
		// label.
		type = EmailTypes.parseType(labelString);
		if (type == 0)
		{
			label = EmailTypes.parseCustomLabel(labelString);
			Logger.v("org.dmfs.vcardadapter.entity.VCardEMAILEntity", "get custom type from label " + label);
		}
		labelEntity = entry;
	}


	@Override
	public final void copyFrom(SyncEntity item)
	{
		address = ((SyncEmail) item).getAddress();
		type = ((SyncEmail) item).getType();
		label = ((SyncEmail) item).getLabel();
		dirty = true;
	}


	@Override
	public final boolean writeTo(VCard entity) throws MimeDirParseException
	{
		if (dirty || deleted)
		{
			if (deleted)
			{
				// Deletion removes the EMAIL and, if present, its label.
				entity.removeEntity(emailEntity);
				if (labelEntity != null)
				{
					entity.removeEntity(labelEntity);
				}
				deleted = false;
				dirty = false;
				emailEntity = null;
				return true;
			}
			if (dirty)
			{
				if (emailEntity != null)
				{
					//remove old entities
					entity.removeEntity(emailEntity);
				}
				//create entities
				if (address != null)
				{
					String labelString = EmailTypes.getLabel(type, label);
					String group = "";

					// An existing label keeps its group. A new label gets "itememail" plus the
					// address's letters and digits, so "a.b" gives "itememailab". Without a label
					// the group stays empty.
					if (labelEntity != null && labelString != null)
					{
						group = labelEntity.getGroupName();
					}
					if (labelEntity == null && labelString != null)
					{
						group = "itememail" + address.replaceAll("[^a-zA-Z0-9]+", "");
					}

					emailEntity = (TextEntity) VCard.createEntity(group, "EMAIL", address);
					emailEntity.setType(type);
					entity.addEntity(emailEntity);

					if (labelString != null)
					{
						Logger.v("org.dmfs.vcardadapter.entity.VCardEMAILEntity", "Committing label " + labelString);
						if (labelEntity != null)
						{
							labelEntity.setValue(labelString);
						}
						else
						{
							labelEntity = (TextEntity) VCard.createEntity(group, "X-ABLABEL", labelString);
							entity.addEntity(labelEntity);
						}
					}
					else
					{
						// When no label text applies any more, the old X-ABLABEL is removed so
						// that it does not describe the new EMAIL.
						if (labelEntity != null)
						{
							entity.removeEntity(labelEntity);
							labelEntity = null;
						}
					}
				}
			}
			dirty = false;
			return true;
		}
		return false;
	}


	@Override
	protected final boolean isCompatible(SyncEntity entity)
	{
		return SyncEmail.class.isInstance(entity);
	}


	@Override
	public final int getType()
	{
		return type;
	}


	@Override
	public final boolean isSameKind(SyncEntity item)
	{
		return SyncEmail.class.isInstance(item) && getSyncType().equals(item.getSyncType());
	}


	@Override
	public final String getLabel()
	{
		return label;
	}


	@Override
	public final boolean isSameValue(SyncEntity item)
	{
		// Both type and custom label must agree, and two null labels are equal under
		// TextUtils.equals.
		return isSameKind(item) && type == ((SyncEmail) item).getType() && TextUtils.equals(label, ((SyncEmail) item).getLabel());
	}


	@Override
	public final String getSyncType()
	{
		// The address is part of the key, so a changed address makes a new kind; a null address
		// yields the text "null".
		return "org.dmfs.sync.entities.contacts.SyncEmail:" + address;
	}

}
