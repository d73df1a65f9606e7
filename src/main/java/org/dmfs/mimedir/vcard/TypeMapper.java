package org.dmfs.mimedir.vcard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maps the TYPE parameter of a property and the labels of its X-ABLABEL to the type codes of Android's contact data kinds. Type code 0 is a custom type.
 * Labels of standard types are wrapped in <code>_$!&lt;</code> and <code>&gt;!$_</code>.
 */
abstract class TypeMapper implements ITypeMapper
{
	private final List<Integer> mCodes = new ArrayList<Integer>();

	/**
	 * The TYPE values of each entry of {@link #mCodes}, the most specific first.
	 */
	private final List<String[]> mTypeValues = new ArrayList<String[]>();

	/**
	 * Lower case label to type code.
	 */
	private final Map<String, Integer> mLabelTypes = new HashMap<String, Integer>();

	/**
	 * Labels of the types no TYPE value stands for.
	 */
	private final Map<Integer, String> mTypeLabels = new HashMap<Integer, String>();

	/**
	 * TYPE values that tell nothing about the type (e.g. PREF).
	 */
	private final Set<String> mIgnored;

	private final int mDefaultType;


	TypeMapper(int defaultType, String... ignored)
	{
		mDefaultType = defaultType;
		mIgnored = new HashSet<String>(Arrays.asList(ignored));
	}


	final void addType(int code, String... typeValues)
	{
		mCodes.add(code);
		mTypeValues.add(typeValues);
	}


	/**
	 * Adds a label; the first label of a type that has no TYPE values is written for it.
	 */
	final void addLabel(int code, String label)
	{
		mLabelTypes.put(label.toLowerCase(), code);
		if (code != mDefaultType && !mCodes.contains(code) && !mTypeLabels.containsKey(code))
		{
			mTypeLabels.put(code, label);
		}
	}


	@Override
	public boolean isValidParamEntity(String paramEntity)
	{
		String upper = paramEntity.toUpperCase();
		for (String[] values : mTypeValues)
		{
			if (Arrays.asList(values).contains(upper))
			{
				return true;
			}
		}
		return mIgnored.contains(upper);
	}


	@Override
	public Set<String> mapParamValue(Integer param)
	{
		int index = mCodes.indexOf(param);
		return index < 0 ? new HashSet<String>() : new HashSet<String>(Arrays.asList(mTypeValues.get(index)));
	}


	/**
	 * Returns the code of the most specific type all of whose values are given, 0 if there are other values, otherwise the default type.
	 */
	@Override
	public Integer mapParamEntites(Set<String> param)
	{
		Set<String> upper = new HashSet<String>();
		if (param != null)
		{
			for (String value : param)
			{
				upper.add(value.toUpperCase());
			}
		}
		for (int i = 0; i < mCodes.size(); ++i)
		{
			if (upper.containsAll(Arrays.asList(mTypeValues.get(i))))
			{
				return mCodes.get(i);
			}
		}
		return customType(param) != null ? 0 : mDefaultType;
	}


	@Override
	public boolean isValidValue(Integer param)
	{
		return param == mDefaultType || mCodes.contains(param) || mTypeLabels.containsKey(param);
	}


	/**
	 * Returns the first TYPE value that is neither known nor ignored, <code>null</code> if there is none.
	 */
	final String customType(Set<String> param)
	{
		if (param != null)
		{
			for (String value : param)
			{
				if (!isValidParamEntity(value))
				{
					return value;
				}
			}
		}
		return null;
	}


	/**
	 * Returns the type of a label, 0 if it is a custom label.
	 */
	final int typeFromLabel(String label)
	{
		Integer type = label == null ? null : mLabelTypes.get(customLabel(label).toLowerCase());
		return type == null ? 0 : type;
	}


	/**
	 * Returns the label without the <code>_$!&lt;</code> and <code>&gt;!$_</code> around it.
	 */
	final String customLabel(String label)
	{
		return label != null && label.startsWith("_$!<") && label.endsWith(">!$_") ? label.substring(4, label.length() - 4) : label;
	}


	/**
	 * Returns the type for a custom label: the type the label names or the default type.
	 */
	final int typeFromCustomLabel(String label)
	{
		int type = typeFromLabel(label);
		return type != 0 ? type : mDefaultType;
	}


	/**
	 * Returns the X-ABLABEL for a type: the custom label for type 0, the wrapped label of a type without TYPE values, otherwise <code>null</code>.
	 */
	final String label(int type, String customLabel)
	{
		if (type == 0)
		{
			return customLabel;
		}
		String label = mTypeLabels.get(type);
		return label == null ? null : "_$!<" + label + ">!$_";
	}
}
