package org.dmfs.mimedir.vcard;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.dmfs.mimedir.ContentLine;
import org.dmfs.mimedir.FoldingLineWriter;
import org.dmfs.mimedir.MimeDir;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.Profile;
import org.dmfs.mimedir.ProfileFactory;
import org.dmfs.mimedir.UnfoldingLineReader;
import org.dmfs.mimedir.exceptions.InvalidFormatException;
import org.dmfs.mimedir.exceptions.MimeDirFormatException;
import org.dmfs.utils.Flags;

/**
 * A vCard (2.1, 3.0 or 4.0): the {@link Profile} registered as "VCARD". {@link #register()} must run before a card is read.
 */
public class VCard extends Profile
{
	/**
	 * The {@link ITypeMapper} of each property name that has a TYPE parameter mapped to a type code.
	 */
	private static final Map<String, ITypeMapper> sTypeMappers = new HashMap<String, ITypeMapper>();

	private String mEtag;


	/**
	 * Creates an empty vCard. {@link ProfileFactory} looks this constructor up by reflection, hence the {@link Integer}.
	 */
	public VCard(Integer mode)
	{
		super(mode);
	}


	/**
	 * Reads a vCard from the line after its BEGIN line up to its END line.
	 */
	public VCard(UnfoldingLineReader lnr, Integer mode) throws IOException, InvalidFormatException
	{
		super(lnr, mode);
	}


	/**
	 * Registers the vCard profile and the classes of its properties.
	 */
	public static void register()
	{
		ProfileFactory.registerProfile("VCARD", VCard.class);

		for (String name : new String[] { "VERSION", "UID", "FN", "NOTE", "TITLE", "ROLE", "PRODID", "REV", "KIND", "X-ADDRESSBOOKSERVER-KIND",
			"X-ABSHOWAS", "X-ABLABEL", "TEL", "X-MS-TEL", "EMAIL", "URL", "IMPP", "MEMBER", "X-ADDRESSBOOKSERVER-MEMBER", "X-ABRELATEDNAMES",
			"X-PHONETIC-FIRST-NAME", "X-PHONETIC-MIDDLE-NAME", "X-PHONETIC-LAST-NAME", "X-AIM", "X-GADUGADU", "X-GROUPWISE", "X-ICQ", "X-JABBER",
			"X-MSN", "X-SKYPE", "X-SKYPE-USERNAME", "X-TWITTER", "X-QQ", "X-YAHOO" })
		{
			register(TextEntity.class, name);
		}
		register(StructuredTextEntity.class, "N");
		register(StructuredTextEntity.class, "ADR");
		register(StructuredTextEntity.class, "ORG");
		register(TextListEntity.class, "CATEGORIES");
		register(TextListEntity.class, "NICKNAME");
		register(DateEntity.class, "BDAY");
		register(DateEntity.class, "ANNIVERSARY");
		register(DateEntity.class, "X-ANNIVERSARY");
		register(PhotoEntity.class, "PHOTO");

		sTypeMappers.put("TEL", new PhoneTypes());
		sTypeMappers.put("X-MS-TEL", new PhoneTypes());
		sTypeMappers.put("EMAIL", new EmailTypes());
		sTypeMappers.put("ADR", new AddressTypes());
		sTypeMappers.put("URL", new UrlTypes());
		sTypeMappers.put("X-ABRELATEDNAMES", new RelationTypes());
		// IM types have the codes of e-mail types: home 1, work 2, other 3
		for (String name : new String[] { "IMPP", "X-AIM", "X-GADUGADU", "X-GROUPWISE", "X-ICQ", "X-JABBER", "X-MSN", "X-SKYPE", "X-SKYPE-USERNAME",
			"X-TWITTER", "X-QQ", "X-YAHOO" })
		{
			sTypeMappers.put(name, new EmailTypes());
		}
	}


	/**
	 * Returns the {@link ITypeMapper} of the given property or <code>null</code> if it has none.
	 */
	static ITypeMapper getTypeMapper(String propertyName)
	{
		return sTypeMappers.get(propertyName.toUpperCase());
	}


	/**
	 * Creates an empty entity of the class registered for the given name, a {@link TextEntity} if there is none.
	 */
	private static MimeDirEntity newEntity(String group, String name)
	{
		Class<? extends MimeDirEntity> cls = sEntityClassMap.get(name);
		try
		{
			Constructor<? extends MimeDirEntity> ctor = (cls == null ? TextEntity.class : cls).getConstructor(ContentLine.class);
			return ctor.newInstance(new ContentLine(group, name));
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("can not create entity " + name, e);
		}
	}


	/**
	 * Creates a text entity, or for PHOTO an entity with the given URL.
	 */
	public static MimeDirEntity createEntity(String group, String name, String value)
	{
		MimeDirEntity entity = newEntity(group, name);
		if (entity instanceof PhotoEntity)
		{
			((PhotoEntity) entity).setUrl(value);
		}
		else
		{
			((TextEntity) entity).setValue(value);
		}
		return entity;
	}


	/**
	 * Creates a structured entity (N, ADR, ORG) from its components.
	 */
	public static MimeDirEntity createEntity(String group, String name, String[] value)
	{
		MimeDirEntity entity = newEntity(group, name);
		((StructuredTextEntity) entity).setData(value);
		return entity;
	}


	/**
	 * Creates a date entity (BDAY, ANNIVERSARY).
	 */
	public static MimeDirEntity createEntity(String group, String name, Date value)
	{
		MimeDirEntity entity = newEntity(group, name);
		((DateEntity) entity).setDate(value);
		return entity;
	}


	/**
	 * Creates a binary entity (PHOTO).
	 */
	public static MimeDirEntity createEntity(String group, String name, byte[] value)
	{
		MimeDirEntity entity = newEntity(group, name);
		((PhotoEntity) entity).setData(value);
		return entity;
	}


	/**
	 * Creates one list entity (CATEGORIES) that holds the values of all the given list entities.
	 */
	public static MimeDirEntity createEntity(String group, String name, Collection<MimeDirEntity> values) throws MimeDirFormatException
	{
		StringBuilder value = new StringBuilder();
		for (MimeDirEntity entity : values)
		{
			value.append(value.length() == 0 ? "" : ",").append(((TextEntity) entity).getRawValue());
		}
		ContentLine line = new ContentLine(group, name);
		line.setTextValue(value.toString());
		return new TextListEntity(line);
	}


	public void setEtag(String etag)
	{
		mEtag = etag;
	}


	public String getEtag()
	{
		return mEtag;
	}


	/**
	 * An entity fits a vCard if a class is registered for its name or broken constraints are accepted.
	 */
	@Override
	protected boolean checkConstraints(int modeFlags, MimeDirEntity entity)
	{
		return Flags.has(modeFlags, MimeDir.ACCEPT_BROKEN_CONSTRAINTS) || sEntityClassMap.containsKey(entity.getPropertyName());
	}


	@Override
	public String getContentType()
	{
		return "text/vcard";
	}


	/**
	 * Writes BEGIN, a VERSION if the card has none, the properties and END.
	 */
	@Override
	protected void write(FoldingLineWriter writer) throws IOException
	{
		writer.writeLine("BEGIN:VCARD");
		if (getFirstEntity("VERSION") == null)
		{
			writer.writeLine("VERSION:3.0");
		}
		super.write(writer);
		writer.writeLine("END:VCARD");
	}
}
