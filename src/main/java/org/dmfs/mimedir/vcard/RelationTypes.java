package org.dmfs.mimedir.vcard;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RelationTypes implements ITypeMapper
{
	/**
	 * This static map maps lower case relation labels to their type values.
	 */
	private static final Map<String, Integer> RELATION_CUSTOM_TYPE_MAPPING = new HashMap<String, Integer>();

	/**
	 * This is a reverse mapping of {@link #RELATION_CUSTOM_TYPE_MAPPING}.
	 */
	private static final Map<Integer, String> RELATION_CUSTOM_TYPE_REV_MAPPING = new HashMap<Integer, String>();

	/**
	 * 0 lies outside the 1 to 14 table, so it marks a custom or unknown relation.
	 */
	private final static int DEFAULT_TYPE = 0;


	/**
	 * The maps must stay in step: each value 1 to 14 needs a lower-case key in the forward map and
	 * a label in the reverse map.
	 */
	static
	{
		RELATION_CUSTOM_TYPE_MAPPING.put("assistant", 1);
		RELATION_CUSTOM_TYPE_MAPPING.put("brother", 2);
		RELATION_CUSTOM_TYPE_MAPPING.put("child", 3);
		RELATION_CUSTOM_TYPE_MAPPING.put("domestic partner", 4);
		RELATION_CUSTOM_TYPE_MAPPING.put("father", 5);
		RELATION_CUSTOM_TYPE_MAPPING.put("friend", 6);
		RELATION_CUSTOM_TYPE_MAPPING.put("manager", 7);
		RELATION_CUSTOM_TYPE_MAPPING.put("mother", 8);
		RELATION_CUSTOM_TYPE_MAPPING.put("parent", 9);
		RELATION_CUSTOM_TYPE_MAPPING.put("partner", 10);
		RELATION_CUSTOM_TYPE_MAPPING.put("referred by", 11);
		RELATION_CUSTOM_TYPE_MAPPING.put("relative", 12);
		RELATION_CUSTOM_TYPE_MAPPING.put("sister", 13);
		RELATION_CUSTOM_TYPE_MAPPING.put("spouse", 14);

		RELATION_CUSTOM_TYPE_REV_MAPPING.put(1, "Assistant");
		RELATION_CUSTOM_TYPE_REV_MAPPING.put(2, "Brother");
		RELATION_CUSTOM_TYPE_REV_MAPPING.put(3, "Child");
		RELATION_CUSTOM_TYPE_REV_MAPPING.put(4, "Domestic Partner");
		RELATION_CUSTOM_TYPE_REV_MAPPING.put(5, "Father");
		RELATION_CUSTOM_TYPE_REV_MAPPING.put(6, "Friend");
		RELATION_CUSTOM_TYPE_REV_MAPPING.put(7, "Manager");
		RELATION_CUSTOM_TYPE_REV_MAPPING.put(8, "Mother");
		RELATION_CUSTOM_TYPE_REV_MAPPING.put(9, "Parent");
		RELATION_CUSTOM_TYPE_REV_MAPPING.put(10, "Partner");
		RELATION_CUSTOM_TYPE_REV_MAPPING.put(11, "referred by");
		RELATION_CUSTOM_TYPE_REV_MAPPING.put(12, "Relative");
		RELATION_CUSTOM_TYPE_REV_MAPPING.put(13, "Sister");
		RELATION_CUSTOM_TYPE_REV_MAPPING.put(14, "Spouse");
	}


	@Override
	public Integer mapParamEntites(Set<String> params)
	{
		// Relations carry no TYPE values, so any parameter set maps to the default type.
		return DEFAULT_TYPE;
	}


	/**
	 * Maps the given TYPE parameter values to a custom label. Relations don't use any TYPE values, so this always returns an empty string.
	 * 
	 * @param params
	 *            The TYPE parameter values.
	 * @return An empty string.
	 */
	public static String getCustomType(Set<String> params)
	{
		return "";
	}


	@Override
	public Set<String> mapParamValue(Integer value)
	{
		return new HashSet<String>();
	}


	@Override
	public boolean isValidParamEntity(String entity)
	{
		// No TYPE parameter value is accepted for relations.
		return false;
	}


	@Override
	public boolean isValidValue(Integer value)
	{
		// Only 1 to 14 are valid; DEFAULT_TYPE 0 is absent from the reverse map and so reports
		// false.
		return RELATION_CUSTOM_TYPE_REV_MAPPING.containsKey(value);
	}


	/**
	 * Gets the type value for the given label. Labels wrapped in <code>_$!&lt;</code> and <code>&gt;!$_</code> are unwrapped if needed.
	 * 
	 * @param normalizedLabel
	 *            The label, case doesn't matter.
	 * @return The type value or the default type if the label is unknown.
	 */
	public static int getTypeFromLabel(String normalizedLabel)
	{
		Integer type = null;
		if (normalizedLabel != null)
		{
			// Lower-casing first makes lookups case-insensitive against the lower-case keys.
			String lcval = normalizedLabel.toLowerCase();

			type = RELATION_CUSTOM_TYPE_MAPPING.get(lcval);
			// "_$!<Mother>!$_" lower-cases to "_$!<mother>!$_"; cutting 4 characters from each end
			// leaves "mother", type 8. The markers cannot overlap, so the shortest match is 8
			// characters and the substring bounds stay valid.
			if (type == null && lcval.startsWith("_$!<") && lcval.endsWith(">!$_"))
			{
				type = RELATION_CUSTOM_TYPE_MAPPING.get(lcval.toLowerCase().substring(4, lcval.length() - 4));
			}
		}

		return type == null ? DEFAULT_TYPE : type.intValue();
	}


	/**
	 * Gets the custom label for the given label, removing a surrounding <code>_$!&lt;</code> and <code>&gt;!$_</code>.
	 * 
	 * @param normalizedLabel
	 *            The label.
	 * @return A custom label.
	 */
	public static String getCustomTypeFromLabel(String normalizedLabel)
	{
		// Unlike getTypeFromLabel, this marker check is case-sensitive, and null passes through
		// unchanged.
		String label = normalizedLabel;

		if (label == null)
		{
			label = null;
		}
		else if (label != null && label.startsWith("_$!<") && label.endsWith(">!$_"))
		{
			label = label.substring(4, label.length() - 4);
		}

		return label;
	}


	/**
	 * Gets a fallback type for the given normalized label.
	 * 
	 * @param normalizedLabel
	 *            The normalized label.
	 * @return The default type.
	 */
	public static int getTypeFromCustomType(String normalizedLabel)
	{
		// Every label falls back to the default type; the argument is ignored.
		return DEFAULT_TYPE;
	}


	/**
	 * Gets a label for the given type.
	 * 
	 * @param type
	 *            The type value.
	 * @param customLabel
	 *            The custom label, which might be used instead.
	 * @return The label.
	 */
	public static String getLabel(int type, String customLabel)
	{
		// The custom label is returned only for DEFAULT_TYPE; a non-default type missing from the
		// table yields null.
		return type != DEFAULT_TYPE ? RELATION_CUSTOM_TYPE_REV_MAPPING.get(type) : customLabel;
	}
}
