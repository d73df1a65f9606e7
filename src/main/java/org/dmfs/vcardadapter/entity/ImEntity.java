/*
 * Maps one instant-messaging address between the sync layer's ImData form and a vCard, reading
 * either an IMPP property or a protocol-specific IM property and writing both back. ImProtocols
 * does every translation between URI schemes, X-SERVICE-TYPE values, property names and numeric
 * protocols. copyFrom loads new values and sets the inherited dirty flag, and writeTo later pushes
 * pending changes or deletions into a VCard and clears the flags. getSyncType joins the protocol
 * and the handle into one key, which isSameKind and isSameValue use for matching.
 */
package org.dmfs.vcardadapter.entity;

import java.io.IOException;
import java.net.URI;

import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.logging.Logger;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.vcard.ImProtocols;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.ImData;

public class ImEntity extends VCardEntity implements ImData
{

	/**
	 * The IM address: the scheme-specific part of an IMPP URI, or the raw value of a
	 * protocol-specific property.
	 */
	private String handle;
	private int type;
	/**
	 * A value of -1 means ImProtocols knows no such protocol, and customProtocol then carries its
	 * name.
	 */
	private int protocol;
	private String customProtocol;
	/**
	 * The property last read or written; writeTo removes it from the card before it writes a
	 * replacement.
	 */
	private TextEntity imEntity = null;
	/**
	 * Set only when writeTo emits both a protocol-specific property and an IMPP, so that both can
	 * be removed on the next write.
	 */
	private TextEntity extraImEntity = null;


	public ImEntity(SyncEntity localIm) throws IOException, org.dmfs.dav.exception.DavException,
		org.dmfs.dav.exception.DavAuthException, org.dmfs.sync.SyncException, org.dmfs.util.VCardException,
		org.dmfs.mimedir.exceptions.MimeDirParseException, org.dmfs.mimedir.exceptions.MimeDirException
	{
		super(localIm);
	}


	public ImEntity(MimeDirEntity impp) throws IOException, org.dmfs.util.VCardException,
		org.dmfs.mimedir.exceptions.MimeDirException
	{
		String propType = impp.getName();
		if ("IMPP".equals(propType))
		{
			TextEntity entity = (TextEntity) impp;
			// URI.create throws IllegalArgumentException on a malformed value. For "xmpp:alice",
			// the scheme is "xmpp" and the handle becomes "alice".
			URI im = URI.create(entity.getValue());

			handle = im.getSchemeSpecificPart();
			protocol = ImProtocols.getProtocol(im.getScheme(), entity.getParameter("X-SERVICE-TYPE"), null);
			// An unknown scheme or service type falls back to a custom protocol name taken from
			// the same inputs.
			if (protocol == -1)
			{
				customProtocol = ImProtocols.getCustomProtocol(im.getScheme(), entity.getParameter("X-SERVICE-TYPE"));
			}
			type = entity.getType();
		}
		else if (ImProtocols.isImProperty(propType))
		{
			TextEntity entity = (TextEntity) impp;

			// Here the property name alone picks the protocol, and the whole value is the handle.
			protocol = ImProtocols.getProtocol(null, null, propType);
			if (protocol == -1)
			{
				customProtocol = ImProtocols.getCustomProtocol(propType, null);
			}
			handle = entity.getValue();
			type = entity.getType();
		}
		else
		{
			throw new IOException("can not load im from '" + impp.toString() + "'");
		}

		// Keeps the source property so that a later writeTo can remove or replace it in the card.
		imEntity = (TextEntity) impp;

		Logger.v("org.dmfs.vcardadapter.entity.VCardIMEntity", "Create VCard entity IM from entry " + handle + "  "
			+ protocol + "  " + customProtocol + "  from '" + impp.toString() + "'");
	}


	@Override
	public final int getType()
	{
		return type;
	}


	@Override
	public final void copyFrom(SyncEntity localIm)
	{
		handle = ((ImData) localIm).getHandle();
		type = ((ImData) localIm).getType();
		protocol = ((ImData) localIm).getProtocol();
		customProtocol = ((ImData) localIm).getCustomProtocol();
		dirty = true;
	}


	@Override
	public final boolean writeTo(VCard card) throws org.dmfs.mimedir.exceptions.MimeDirParseException,
		org.dmfs.mimedir.exceptions.MimeDirParameterException
	{
		// Nothing is written while IM sync is switched off, and the method returns false so the
		// caller sees that the card is unchanged.
		if (SyncAdapter.syncIm && (dirty || deleted))
		{
			if (deleted)
			{
				card.removeEntity(imEntity);
				if (extraImEntity != null)
				{
					card.removeEntity(extraImEntity);
					extraImEntity = null;
				}
				deleted = false;
				dirty = false;
				imEntity = null;
			}
			else
			{
				if (dirty)
				{
					if (imEntity != null)
					{
						/*
						 * remove the old property, the new one is added below
						 */
						card.removeEntity(imEntity);
					}
					if (extraImEntity != null)
					{
						card.removeEntity(extraImEntity);
						extraImEntity = null;
					}

					// A null handle removes the old properties without adding new ones.
					if (handle != null)
					{
						Logger.v("org.dmfs.vcardadapter.entity.VCardIMEntity", "create im " + protocol + "   "
							+ customProtocol + "  " + handle);

						String simpleProtocolType = ImProtocols.getPropertyName(protocol, customProtocol);
						String serviceType = ImProtocols.getServiceType(protocol, customProtocol);

						// A protocol-specific property is added only when the protocol maps to a
						// recognised IM property name.
						if (ImProtocols.isImProperty(simpleProtocolType))
						{
							imEntity = (TextEntity) VCard.createEntity("", simpleProtocolType, handle);
							// A type of 3 is not written as a parameter; every other type is.
							if (type != 3)
							{
								imEntity.setType(type);
							}
							card.addEntity(imEntity);
						}

						if (serviceType != null)
						{
							// When both properties are written, the IMPP becomes imEntity and the
							// protocol-specific one moves to extraImEntity.
							if (ImProtocols.isImProperty(simpleProtocolType))
							{
								extraImEntity = imEntity;
							}
							// The value becomes a URI again, made of the service type's scheme
							// prefix followed by the handle.
							imEntity = (TextEntity) VCard.createEntity("", "IMPP", ImProtocols.getSchemePrefix(serviceType) + handle);
							if (type != 3)
							{
								imEntity.setType(type);
							}
							imEntity.setParameter("X-SERVICE-TYPE", serviceType);
							card.addEntity(imEntity);
						}
					}
				}

				dirty = false;
			}
			return true;
		}

		return false;
	}


	@Override
	protected final boolean isCompatible(SyncEntity localItem)
	{
		return ImData.class.isInstance(localItem);
	}


	@Override
	public final String getHandle()
	{
		return handle;
	}


	@Override
	public final boolean isSameKind(SyncEntity localItem)
	{
		return ImData.class.isInstance(localItem) && getSyncType().equals((localItem.getSyncType()));
	}


	@Override
	public final int getProtocol()
	{
		return protocol;
	}


	@Override
	public final boolean isSameValue(SyncEntity item)
	{
		// Protocol and handle already match through the sync type, so only the type is left to
		// compare.
		return isSameKind(item) && (type == ((ImData) item).getType());
	}


	@Override
	public final String getCustomProtocol()
	{
		return customProtocol;
	}


	@Override
	public final String getSyncType()
	{
		// For protocol -1, custom name "foo" and handle "bar", this yields
		// "org.dmfs.sync.entities.contacts.SyncIMfoo:bar".
		return "org.dmfs.sync.entities.contacts.SyncIM" + (protocol == -1 ? customProtocol : protocol) + ":" + handle;
	}
}
