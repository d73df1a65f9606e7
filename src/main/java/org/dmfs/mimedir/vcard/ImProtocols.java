package org.dmfs.mimedir.vcard;

import android.provider.ContactsContract.CommonDataKinds.Im;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps IM properties (<code>X-AIM</code>, <code>X-JABBER</code> ...), IMPP URI schemes and <code>X-SERVICE-TYPE</code> values to {@link Im} protocols.
 * Protocols Android doesn't know are custom protocols ({@link Im#PROTOCOL_CUSTOM}) named by their service type.
 */
public final class ImProtocols
{
	/**
	 * Upper case property name to protocol, custom protocols are not in here.
	 */
	private final static Map<String, Integer> PROPERTY_PROTOCOLS = new HashMap<String, Integer>();

	/**
	 * Upper case property name of a custom protocol to its service type.
	 */
	private final static Map<String, String> PROPERTY_CUSTOM = new HashMap<String, String>();

	/**
	 * Upper case service type to protocol.
	 */
	private final static Map<String, Integer> SERVICE_PROTOCOLS = new HashMap<String, Integer>();

	/**
	 * Lower case URI scheme to protocol.
	 */
	private final static Map<String, Integer> SCHEME_PROTOCOLS = new HashMap<String, Integer>();

	/**
	 * Upper case service type to URI scheme prefix.
	 */
	private final static Map<String, String> SERVICE_SCHEMES = new HashMap<String, String>();

	/**
	 * Property name and service type of each protocol.
	 */
	private final static String[][] PROTOCOL_NAMES = { { "X-AIM", "AIM" }, { "X-MSN", "MSN" }, { "X-YAHOO", "Yahoo" }, { "X-SKYPE", "Skype" },
		{ "X-QQ", "QQ" }, { null, "GoogleTalk" }, { "X-ICQ", "ICQ" }, { "X-JABBER", "Jabber" }, { null, "NetMeeting" } };

	static
	{
		for (int protocol = 0; protocol < PROTOCOL_NAMES.length; ++protocol)
		{
			if (PROTOCOL_NAMES[protocol][0] != null)
			{
				PROPERTY_PROTOCOLS.put(PROTOCOL_NAMES[protocol][0], protocol);
			}
			SERVICE_PROTOCOLS.put(PROTOCOL_NAMES[protocol][1].toUpperCase(), protocol);
		}
		PROPERTY_PROTOCOLS.put("X-SKYPE-USERNAME", Im.PROTOCOL_SKYPE);

		PROPERTY_CUSTOM.put("X-GADUGADU", "GaduGadu");
		PROPERTY_CUSTOM.put("X-GROUPWISE", "GroupWise");
		PROPERTY_CUSTOM.put("X-TWITTER", "Twitter");

		SCHEME_PROTOCOLS.put("aim", Im.PROTOCOL_AIM);
		SCHEME_PROTOCOLS.put("msnim", Im.PROTOCOL_MSN);
		SCHEME_PROTOCOLS.put("ymsgr", Im.PROTOCOL_YAHOO);
		SCHEME_PROTOCOLS.put("skype", Im.PROTOCOL_SKYPE);
		SCHEME_PROTOCOLS.put("qq", Im.PROTOCOL_QQ);
		SCHEME_PROTOCOLS.put("gtalk", Im.PROTOCOL_GOOGLE_TALK);
		SCHEME_PROTOCOLS.put("icq", Im.PROTOCOL_ICQ);
		SCHEME_PROTOCOLS.put("xmpp", Im.PROTOCOL_JABBER);

		SERVICE_SCHEMES.put("AIM", "aim:");
		SERVICE_SCHEMES.put("ICQ", "aim:");
		SERVICE_SCHEMES.put("MSN", "msnim:");
		SERVICE_SCHEMES.put("YAHOO", "ymsgr:");
		SERVICE_SCHEMES.put("SKYPE", "skype:");
		SERVICE_SCHEMES.put("JABBER", "xmpp:");
		SERVICE_SCHEMES.put("GOOGLETALK", "xmpp:");
		SERVICE_SCHEMES.put("FACEBOOK", "xmpp:");
	}


	/**
	 * Returns the protocol of an IM property name, or else of a service type, or else of an URI scheme; {@link Im#PROTOCOL_CUSTOM} if none is known.
	 */
	public static int getProtocol(String scheme, String serviceType, String propertyName)
	{
		Integer protocol = null;
		if (propertyName != null)
		{
			protocol = PROPERTY_PROTOCOLS.get(propertyName.toUpperCase());
		}
		else if (serviceType != null)
		{
			protocol = SERVICE_PROTOCOLS.get(serviceType.toUpperCase());
		}
		else if (scheme != null)
		{
			protocol = SCHEME_PROTOCOLS.get(scheme.toLowerCase());
		}
		return protocol == null ? Im.PROTOCOL_CUSTOM : protocol;
	}


	/**
	 * Returns the name of a custom protocol: the service type if given, else the service of the IM property, else the property name or URI scheme.
	 */
	public static String getCustomProtocol(String schemeOrProperty, String serviceType)
	{
		if (serviceType != null)
		{
			return serviceType;
		}
		String custom = schemeOrProperty == null ? null : PROPERTY_CUSTOM.get(schemeOrProperty.toUpperCase());
		return custom != null ? custom : schemeOrProperty;
	}


	/**
	 * Returns the IM property for a protocol, <code>null</code> if there is none.
	 */
	public static String getPropertyName(int protocol, String customProtocol)
	{
		if (protocol >= 0 && protocol < PROTOCOL_NAMES.length)
		{
			return PROTOCOL_NAMES[protocol][0];
		}
		for (Map.Entry<String, String> custom : PROPERTY_CUSTOM.entrySet())
		{
			if (custom.getValue().equalsIgnoreCase(customProtocol))
			{
				return custom.getKey();
			}
		}
		return null;
	}


	/**
	 * Returns the X-SERVICE-TYPE for a protocol: its service name, or the name of a custom protocol.
	 */
	public static String getServiceType(int protocol, String customProtocol)
	{
		return protocol >= 0 && protocol < PROTOCOL_NAMES.length ? PROTOCOL_NAMES[protocol][1] : customProtocol;
	}


	/**
	 * Returns <code>true</code> for the names of IM properties (not IMPP).
	 */
	public static boolean isImProperty(String propertyName)
	{
		return propertyName != null && (PROPERTY_PROTOCOLS.containsKey(propertyName.toUpperCase()) || PROPERTY_CUSTOM.containsKey(propertyName.toUpperCase()));
	}


	/**
	 * Returns the URI scheme with colon an IMPP value of the given service starts with.
	 */
	public static String getSchemePrefix(String serviceType)
	{
		String prefix = SERVICE_SCHEMES.get(serviceType.toUpperCase());
		return prefix == null ? "x-apple:" : prefix;
	}
}
