package org.dmfs.mimedir;

import android.text.TextUtils;

import android.util.Base64;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dmfs.mimedir.exceptions.InvalidFormatException;
import org.dmfs.mimedir.exceptions.InvalidParameterException;
import org.dmfs.mimedir.exceptions.UnknownEncodingException;
import org.dmfs.utils.Flags;
import org.dmfs.utils.InvalidEncodingException;
import org.dmfs.utils.QuotedPrintable;
import org.dmfs.utils.StringUtils;

/**
 * Class to represent a iCalendar/vCard content line
 */
public class ContentLine
{
	private final static String TAG = "org.dmfs.mimedir.ContentLine";

	/**
	 * The constant for 'carriage return'
	 */
	private final static String CR = "\\x0D";
	/**
	 * The constant for 'line feed'
	 */
	private final static String LF = "\\x0A";
	/**
	 * The constant for 'carriage return' followed by 'line feed'
	 */
	private final static String CRLF = "\\x0D\\x0A";
	/**
	 * The constant for 'white space'
	 */
	private final static String WSP = "\\x09\\x20";
	/**
	 * Negated character class body of a VALUE-CHAR (excludes control characters except tab)
	 */
	private final static String VALUE_CHAR = "^\\x00-\\x08\\x0A-\\x1F\\x7F";
	/**
	 * Negated character class body of a SAFE-CHAR (additionally excludes '"', ',', ':' and ';')
	 */
	private final static String SAFE_CHAR = "^\\x00-\\x08\\x0A-\\x1F\\x22\\x2C\\x3A\\x3B\\x7F";
	/**
	 * Negated character class body of a QSAFE-CHAR (additionally excludes '"')
	 */
	private final static String QSAFE_CHAR = "^\\x00-\\x08\\x0A-\\x1F\\x22\\x7F";
	/**
	 * The range of non-ASCII characters
	 */
	private final static String NON_ASCII = "\\x80-\\xFF";

	/**
	 * Names, groups and parameter names consist of letters, digits and '-' only.
	 */
	private static final String ALPHANUM_IDENTIFIER = "[a-zA-Z0-9-]+";
	private static final String NAME = ALPHANUM_IDENTIFIER;
	private static final String IANA_TOKEN = ALPHANUM_IDENTIFIER;
	private static final String GROUP = ALPHANUM_IDENTIFIER;
	private static final String PARAM_NAME = ALPHANUM_IDENTIFIER;

	/**
	 * Pattern that matches an optional group (including the dot) and the property name
	 */
	private final static Pattern sPropertyGroupAndNamePattern = Pattern.compile("(" + GROUP + "\\.)?(" + NAME + ")");

	/**
	 * Pattern that matches a param list
	 */
	private final static Pattern sParametersPattern = Pattern.compile("((;(" + PARAM_NAME + ")(=)(\"[" + QSAFE_CHAR + "]*\"|[" + SAFE_CHAR
		+ "]*)(,(\"[" + QSAFE_CHAR + "]*\"|[" + SAFE_CHAR + "]*))*)*):");
	/**
	 * Pattern that matches a param list with compatible vcard 2.1 syntax
	 */
	private final static Pattern sParametersPattern_compat_vcard21 = Pattern.compile("^((;\\s*(" + PARAM_NAME + ")\\s*(=?)\\s*(\"[" + QSAFE_CHAR + "]*\"|["
		+ SAFE_CHAR + "]*)(,(\"[" + QSAFE_CHAR + "]*\"|[" + SAFE_CHAR + "]*))*)*)\\s*:\\s*");
	/**
	 * Pattern that matches a single param name/value
	 */
	private final static Pattern sSingleParameterPattern = Pattern.compile(";(" + PARAM_NAME + ")(=)((\"[" + QSAFE_CHAR + "]*\"|[" + SAFE_CHAR
		+ "]*)(,(\"[" + QSAFE_CHAR + "]*\"|[" + SAFE_CHAR + "]*))*)");
	/**
	 * Pattern that matches with compatible single vcard 2.1 param name/value spec
	 */
	private final static Pattern sSingleParameterPattern_compat_vcard21 = Pattern.compile(";\\s*(" + PARAM_NAME + ")\\s*(=?)\\s*((\"[" + QSAFE_CHAR + "]*\"|[" +
		SAFE_CHAR + "]*)(,(\"[" + QSAFE_CHAR + "]*\"|[" + SAFE_CHAR + "]*))*)\\s*");
	/**
	 * Pattern that matches a single param value
	 */
	private final static Pattern sParameterValuePattern = Pattern.compile("(\"[" + QSAFE_CHAR + "]*\"|[" + SAFE_CHAR + "]*)(,)?");
	/**
	 * Pattern that matches a value
	 */
	private final static Pattern sValuePattern = Pattern.compile("[" + VALUE_CHAR + "]*");
	/**
	 * Pattern that matches a value with compatible vcard 2.1 syntax
	 */
	private final static Pattern sValuePattern_compat_vcard21 = Pattern.compile("[[" + VALUE_CHAR + "]" + CRLF + "]*");
	/**
	 * This is a ThreadLocal instance of a pattern-matcher mapping.
	 */
	private final static ThreadLocal<Map<Pattern, Matcher>> sMatcherCache = new ThreadLocal<Map<Pattern, Matcher>>()
	{
		// Each thread gets its own pattern-to-matcher map because Matcher instances keep state and
		// must not be shared between threads.
		@Override
		public Map<Pattern, Matcher> initialValue()
		{
			return new HashMap<Pattern, Matcher>();
		}
	};

	private final String mGroup;
	private final String mName;
	/**
	 * Null until the first parameter is parsed or added. Keys are upper case, and "" holds bare
	 * vCard 2.1 parameters.
	 */
	private Map<String, Set<String>> mParameters;
	/**
	 * The value in its wire form. The ENCODING parameter tells how to decode it.
	 */
	protected String mEncodedValue;
	/**
	 * Parser and writer flags: 1 vCard 2.1 compatible parsing, 2 skip the value check, 4 normalize
	 * ENCODING on output, 8 write unnamed parameters, 64 spell Base64 as "BASE64", 128 write
	 * multiple values as one list.
	 */
	private final int mMode;

	/**
	 * Creates a new empty Content Line with the given group and name.
	 * 
	 * @param group
	 *            The group name.
	 * @param name
	 *            The property name.
	 */
	public ContentLine(String group, String name)
	{
		// Lines built from group and name use mode 0, so any Base64 value they receive is marked
		// ENCODING=B.
		mMode = 0;
		mGroup = group;
		mName = name;
		mParameters = null;
		mEncodedValue = null;
	}


	public ContentLine(String group, String name, String value)
	{
		this(group, name);
		setTextValue(value);
	}


	public ContentLine(String group, String name, byte[] value)
	{
		this(group, name);
		setByteArrayValue(value);
	}


	/**
	 * Parses a content line.
	 * 
	 * @param encoded
	 *            The content line.
	 * @param mode
	 *            The parser mode flags.
	 * 
	 * @throws InvalidFormatException
	 *             If <code>encoded</code> is not formatted correctly.
	 */
	public ContentLine(String encoded, int mode) throws InvalidFormatException
	{
		mMode = mode;

		/**
		 * parse the name/group line
		 */
		Matcher matcher = getMatcher(sPropertyGroupAndNamePattern, encoded);
		// The name has to start at the first character, and the group is optional. "item1.tel;..."
		// gives group "item1" and name "TEL".
		if (!matcher.lookingAt())
		{
			throw new InvalidFormatException("name not recognized in \"" + encoded + "\"");
		}

		/**
		 * extract the group
		 */
		String groupWithDot = matcher.group(1);
		// group(1) is null without a group. Parsed lines then get "" as group, while the other
		// constructors keep whatever group they are given.
		if (!TextUtils.isEmpty(groupWithDot))
		{
			// strip trailing . from group name
			mGroup = groupWithDot.substring(0, groupWithDot.length() - 1);
		}
		else
		{
			// no group present
			mGroup = "";
		}
		mName = matcher.group(2).toUpperCase();
		/**
		 * parse the parameters
		 */

		int pos = matcher.end();
		// flag 1: vCard 2.1 compatible parsing
		if (Flags.has(mode, MimeDir.MODE_COMPAT_VCARD21))
		{
			// The compat parameter pattern needs a name after each ';', so a bare ";:" would fail.
			// Skipping the ';' leaves ":..." which matches as an empty list.
			if (encoded.substring(pos).startsWith(";:"))
			{
				// an empty parameter list ";:" is allowed, skip the ';'
				pos++;
			}
			matcher = getMatcher(sParametersPattern_compat_vcard21, encoded.substring(pos));
		}
		else
		{
			matcher = getMatcher(sParametersPattern, encoded.substring(pos));
		}

		if (!matcher.lookingAt())
		{
			throw new InvalidFormatException("illegal characters in parameter list \"" + encoded.substring(pos) + "\"");
		}

		mParameters = parseParameters(matcher.group(1), mode);

		/**
		 * parse the value
		 */
		String value = encoded.substring(pos + matcher.end());
		// flag 2: skip the value check
		if (Flags.has(mode, MimeDir.MODE_RELAXED_VALUE) || getMatcher(sValuePattern, value).matches()
			|| (Flags.has(mode, MimeDir.MODE_COMPAT_VCARD21) && getMatcher(sValuePattern_compat_vcard21, value).matches()))
		{
			mEncodedValue = value;
		}
		else
		{
			throw new InvalidFormatException("illegal characters in value \"" + value + "\"");
		}
	}

	private Map<String, Set<String>> ensureParameters()
	{
		Map<String, Set<String>> curParams = mParameters;
		if (curParams == null)
		{
			curParams = new HashMap<String, Set<String>>();
			mParameters = curParams;
		}
		return curParams;
	}


	/**
	 * Returns one per-thread Matcher for each Pattern, reset to the new input. A matcher obtained
	 * here stays valid only until the next call with the same pattern on the same thread, so its
	 * groups and end() must be read before then.
	 */
	private static Matcher getMatcher(Pattern pattern, String string)
	{
		Map<Pattern, Matcher> matcherCache = sMatcherCache.get();
		Matcher matcher = matcherCache.get(pattern);
		if (matcher == null)
		{
			matcher = pattern.matcher(string);
			matcherCache.put(pattern, matcher);
		}
		else
		{
			matcher.reset(string);
		}

		return matcher;
	}


	/**
	 * Parses a list of parameters.
	 * 
	 * @param paramList
	 *            The list of parameters.
	 * @param mode
	 *            The parser mode flags.
	 * 
	 * @return A {@link Map} of parameter names and their corresponding {@link Set}s of values or <code>null</code> if the parameter list was empty.
	 * 
	 * @throws InvalidFormatException
	 *             When the an invalid parameter or parameter list is found. (At least one of the names or values contains illegal characters).
	 */
	private static Map<String, Set<String>> parseParameters(String paramList, int mode) throws InvalidFormatException
	{
		// Stays null for an empty list, so a parsed line without parameters keeps mParameters
		// null.
		HashMap<String, Set<String>> parameters = null;
		if (!TextUtils.isEmpty(paramList))
		{
			String param = paramList;
			Matcher paramMathcher;
			boolean parseVcard21Compatible = Flags.has(mode, MimeDir.MODE_COMPAT_VCARD21);
			if (parseVcard21Compatible)
			{
				paramMathcher = getMatcher(sSingleParameterPattern_compat_vcard21, param);
			}
			else
			{
				paramMathcher = getMatcher(sSingleParameterPattern, param);
			}

			while (!TextUtils.isEmpty(param))
			{
				// The matcher is reset to the remaining text on every pass. parseParameterValues
				// uses a different pattern, so calling it below leaves this matcher's end()
				// intact.
				paramMathcher.reset(param);
				if (!paramMathcher.lookingAt())
				{
					throw new InvalidFormatException("illegal parameter list format in \"" + param + "\"");
				}

				String paramName = paramMathcher.group(1).toUpperCase();
				String paramEquals = paramMathcher.group(2);
				String paramValues = paramMathcher.group(3);

				if (TextUtils.isEmpty(paramName))
				{
					throw new InvalidFormatException("parameter name missing in \"" + param + "\"");
				}

				if (parameters == null)
				{
					parameters = new HashMap<String, Set<String>>();
				}

				// In vCard 2.1 mode a bare token such as ";HOME" has no '=' and no value. The
				// token itself is stored as a value under the "" key, so ";WORK;HOME" gives {"":
				// {WORK, HOME}}. assignVCard21StyleParameters later moves these values to real
				// names.
				if (TextUtils.isEmpty(paramEquals) && parseVcard21Compatible && TextUtils.isEmpty(paramValues))
				{
					// vcard 2.1 allows parameters without a name, store them under the empty string
					addParam(parameters, "", paramName);
				}
				else if (TextUtils.isEmpty(paramEquals))
				{
					// a named parameter requires a '='
					throw new InvalidFormatException("malformed parameter in \"" + param + "\"");
				}
				else
				{
					addParams(parameters, paramName, parseParameterValues(paramValues, mode));
				}

				param = param.substring(paramMathcher.end());
			}
		}

		return parameters;
	}

	/**
	 * Parses a list of parameter values.
	 * 
	 * @param paramValueList
	 *            The parameter value list.
	 * @param mode
	 *            The parser mode flags.
	 * 
	 * @return A {@link Set} of parameters.
	 * 
	 * @throws InvalidFormatException
	 *             When at least one of the parameter values contains illegal characters. Empty parameter values are skipped.
	 */
	private static Set<String> parseParameterValues(String paramValueList, int mode) throws InvalidFormatException
	{
		Set<String> values = new HashSet<String>();

		String paramValues = paramValueList;
		// The input is the value list captured by a single-parameter pattern, so each match
		// consumes at least one character. Empty entries are dropped and quoted values are
		// unquoted: "a,,b" yields {a, b}.
		while (!TextUtils.isEmpty(paramValues))
		{
			// match one value
			Matcher matcher = getMatcher(sParameterValuePattern, paramValues);
			if (!matcher.lookingAt())
			{
				throw new InvalidFormatException("illegal parameter value in \"" + paramValues + "\"");
			}

			String value = matcher.group(1);

			if (!TextUtils.isEmpty(value))
			{
				// unquote
				value = StringUtils.unquote(value);

				// add it
				values.add(value);
			}

			paramValues = paramValues.substring(matcher.end());
		}

		return values;
	}

	private static void addParam(Map<String, Set<String>> parameters, String key, String value)
	{
		Set<String> values = parameters.get(key);
		if (values == null)
		{
			values = new HashSet<String>();
			parameters.put(key, values);
		}
		values.add(value);
	}


	private static void addParams(Map<String, Set<String>> parameters, String key, Set<String> values)
	{
		// When the key is new, the given set itself is stored rather than copied, so later
		// additions under this key also change the caller's set.
		Set<String> parValueSet = parameters.get(key);
		if (parValueSet == null)
		{
			// simply add the new value set for this key
			parameters.put(key, values);
		}
		else
		{
			parValueSet.addAll(values);
		}
	}

	/**
	 * In compatibility to vCard 2.1 some additional values may be assigned to the parameters. This method consult the given callback to assign the value of
	 * the unnamed parameter to the right name, if the content line uses this.
	 * 
	 * @param callback
	 *            does the assignment.
	 */
	public void assignVCard21StyleParameters(IVCard21StyleParamGetter callback)
	{
		// Runs only in vCard 2.1 mode (flag 1). Each unnamed value is added under the upper-cased
		// name the callback returns, so HOME mapped to TYPE gives TYPE={HOME}. Values for which
		// the callback returns null or empty are lost, because the "" entry is removed afterwards.
		if (mParameters != null && Flags.has(mMode, MimeDir.MODE_COMPAT_VCARD21))
		{
			//use empty string as a special name that concerns all these values.
			Set<String> values = getParamterValueSet("");
			if (values != null)
			{
				for (String value : values)
				{
					String paramName = callback.getParamName(value);
					if (!TextUtils.isEmpty(paramName))
					{
						addParam(mParameters, paramName.toUpperCase(), value);
					}
				}
			}
			mParameters.remove("");
		}
	}

	/**
	 * Checks if a parameter is "protected", i.e. it may not be modfied by the user. {@link #addParameter(String, String)} and
	 * {@link #addParameter(String, Set)} throw an exception if this method returns <code>true</code>.
	 * 
	 * @param name
	 *            The name of the parameter.
	 * 
	 * @return <code>true</code> if the parameter is protected, <code>false</code> otherwise.
	 */
	public static boolean isProtectedParameter(String name)
	{
		// Only ENCODING is protected, because it must stay consistent with mEncodedValue. The
		// value setters and fixEncoding write it directly.
		return "ENCODING".equalsIgnoreCase(name);
	}


	/**
	 * Adds the value to the values of the parameter with the given name.
	 * 
	 * Parameter names are case insensitive. Their upper case representation
	 * will be used to store them. So the values for {@code x-my-param} and
	 * {@code X-MY-PARAM} and {@code x-My-Param} will be added to the
	 * same deposit.
	 * 
	 * @param name
	 *            Name of the param that will get the value.
	 *            Will be stored as upper case name.
	 * @param value
	 *            Value that will be added to the param.
	 * @throws InvalidParameterException
	 *             if the parameter is protected.
	 */
	public void addParameter(String name, String value) throws InvalidParameterException
	{
		if (isProtectedParameter(name))
		{
			throw new InvalidParameterException("illegal modification attempt of protected parameter: \"" + name + "\"");
		}

		addParam(ensureParameters(), name.toUpperCase(), value);
	}

	/**
	 * Adds the value strings of the set to the values of the parameter with
	 * the given name.
	 * 
	 * see also: {@link #addParameter(String, String)}
	 * 
	 * @param name
	 *            Name of the param that will get the value.
	 *            Will be stored as upper case name.
	 * @param value
	 *            Values that will be added to the param.
	 * @throws InvalidParameterException
	 *             if the parameter is protected.
	 */
	public void addParameter(String name, Set<String> value) throws InvalidParameterException
	{
		if (isProtectedParameter(name))
		{
			throw new InvalidParameterException("illegal modification attempt of protected parameter: \"" + name + "\"");
		}

		addParams(ensureParameters(), name.toUpperCase(), value);
	}

	/**
	 * Replaces all values of the parameter with the given name with the
	 * new set.
	 * 
	 * @param name
	 *            Name of the param that will get the values.
	 *            Will be stored as upper case name.
	 * @param value
	 *            Values that will replace the param.
	 * @throws InvalidParameterException
	 *             if the parameter is protected.
	 */
	public void replaceParameter(String name, Set<String> value) throws InvalidParameterException
	{
		if (isProtectedParameter(name))
		{
			throw new InvalidParameterException("illegal modification attempt of protected parameter: \"" + name + "\"");
		}

		ensureParameters().put(name.toUpperCase(), value);
	}

	/**
	 * Replaces all values of the parameter with the given name with the
	 * set consisting of just the given value.
	 * 
	 * @param name
	 *            Name of the param that will get the value.
	 *            Will be stored as upper case name.
	 * @param value
	 *            Value that will replace the param.
	 * @throws InvalidParameterException
	 *             if the parameter is protected.
	 */
	public void replaceParameter(String name, String value) throws InvalidParameterException
	{
		if (isProtectedParameter(name))
		{
			throw new InvalidParameterException("illegal modification attempt of protected parameter: \"" + name + "\"");
		}

		Set<String> valueSet = new HashSet<String>();
		valueSet.add(value);
		ensureParameters().put(name.toUpperCase(), valueSet);
	}


	/**
	 * When there are no parameters at all, nothing happens, and the protection check is not
	 * reached.
	 */
	public void deleteParameter(String name) throws InvalidParameterException
	{
		if (mParameters != null)
		{
			if (isProtectedParameter(name))
			{
				throw new InvalidParameterException("illegal modification attempt of protected parameter: \"" + name + "\"");
			}

			mParameters.remove(name.toUpperCase());
		}
	}


	public String getGroup()
	{
		return mGroup;
	}


	public String getName()
	{
		return mName;
	}


	public String getEncodedValue()
	{
		return mEncodedValue;
	}

	/**
	 * Returns a set of all parameter values or null if the parameter doesn't exist
	 * 
	 * @param name
	 * @return
	 */
	public Set<String> getParamterValueSet(String name)
	{
		return mParameters == null ? null : mParameters.get(name.toUpperCase());
	}

	/**
	 * Returns the first value of the given parameter name.
	 * The name is looked up as given and in upper case.
	 * 
	 * @param name
	 *            Wanted parameter name.
	 * 
	 * @return the first value of the given parameter name or null if not found.
	 */
	public String getFirstParameterValue(String name)
	{
		String value = null;
		if (mParameters != null)
		{
			// check for the parameter with the name as given
			Set<String> valueSet = mParameters.get(name);
			if (valueSet == null)
			{
				// no parameter found, check the upper case name
				valueSet = mParameters.get(name.toUpperCase());
			}

			if (valueSet != null)
			{
				// now look for the first value

				Iterator<String> iterator = valueSet.iterator();
				if (iterator.hasNext())
				{
					// Value sets are HashSets, so with several values the one returned is
					// arbitrary.
					value = iterator.next();
				}
			}
		}

		return value;
	}


	/**
	 * Checks if a parameter with the given name (as given or in upper case) exists.
	 * 
	 * @param name
	 *            The name of the parameter.
	 * 
	 * @return <code>true</code> if the parameter exists, <code>false</code> if there is no parameter with that name.
	 */
	public boolean hasParameter(String name)
	{
		return mParameters != null && (mParameters.containsKey(name) || mParameters.containsKey(name.toUpperCase()));
	}


	/**
	 * Checks if a parameter has a value.
	 * 
	 * @param param
	 *            The name of the parameter (as given or in upper case).
	 * @param value
	 *            The value of the parameter to check (the match is case-sensitive).
	 * 
	 * @return <code>true</code> if the parameter has the given value, <code>false</code> if there is no parameter with that name or it doesn't have an
	 *         equal value.
	 */
	public boolean hasParameterValue(String param, String value)
	{
		boolean hasParamValue = false;

		if (mParameters != null)
		{
			// check for the parameter with the name as given
			Set<String> valueSet = mParameters.get(param);
			if (valueSet == null)
			{
				// no parameter found, check the upper case name
				valueSet = mParameters.get(param.toUpperCase());
			}

			if (valueSet != null)
			{
				hasParamValue |= valueSet.contains(value);
			}

		}

		return hasParamValue;
	}


	/**
	 * Checks if a parameter has a value ignoring the case.
	 * 
	 * @param name
	 *            The name of the parameter.
	 * @param value
	 *            The value of the parameter to check (the match is case-insensitive).
	 * 
	 * @return <code>true</code> if the parameter has the given value, <code>false</code> if there is no parameter with that name or it doesn't have an
	 *         equal value.
	 */
	public boolean hasParameterValueIgnoreCase(String name, String value)
	{
		boolean hasParamValue = false;

		if (mParameters != null)
		{
			// check for the parameter with the name as given
			Set<String> valueSet = mParameters.get(name);
			if (valueSet == null)
			{
				// no parameter found, check the upper case name
				valueSet = mParameters.get(name.toUpperCase());
			}

			if (valueSet != null)
			{
				Iterator<String> valueIterator = valueSet.iterator();
				String curValue;
				while (valueIterator.hasNext())
				{
					curValue = valueIterator.next();
					if (curValue.equalsIgnoreCase(value))
					{
						hasParamValue = true;
						break;
					}
				}
			}
		}

		return hasParamValue;
	}

	/**
	 * Fixes the name and structure of the ENCODING param to a unified structure.
	 * 
	 * @return <code>true</code> if the encoding has been changed, <code>false</code> otherwise.
	 * @throws UnknownEncodingException
	 * @throws InvalidEncodingException
	 */
	public boolean fixEncoding() throws org.dmfs.mimedir.exceptions.UnknownEncodingException, InvalidEncodingException
	{
		boolean hasBeenFixed = false;

		// Decoding and then setting the text again leaves either a plain value with ENCODING
		// removed or a Base64 value with a normalized ENCODING parameter. Quoted-printable decodes
		// only with flag 1; otherwise UnknownEncodingException is thrown here.
		if (hasParameterValueIgnoreCase("ENCODING", "QUOTED-PRINTABLE"))
		{
			// decode the quoted-printable value and store it as text value
			setTextValue(getTextValue());
			hasBeenFixed = true;
		}
		else if (hasParameterValueIgnoreCase("ENCODING", "8BIT"))
		{
			// Dropping the parameter matters because decodeValue treats 8BIT as raw only with flag
			// 1 and does not accept 7BIT at all.
			mParameters.remove("ENCODING");
			hasBeenFixed = true;
		}
		else if (hasParameterValueIgnoreCase("ENCODING", "7BIT"))
		{
			mParameters.remove("ENCODING");
			hasBeenFixed = true;
		}
		else if (hasParameterValueIgnoreCase("ENCODING", "BASE64") || hasParameterValueIgnoreCase("ENCODING", "B") || hasParameterValueIgnoreCase("", "BASE64")
			|| hasParameter("BASE64"))
		{

			// 1. sometimes there are invalid spaces in the value. Remove them.
			if (mEncodedValue.indexOf(" ") >= 0)
			{
				// Stripping is triggered only by a space, but it then removes every whitespace
				// run, including tabs and line breaks.
				mEncodedValue = mEncodedValue.replaceAll("\\s+", "");
			}

			// 2. fix the different notations of base64 encoding
			if (mParameters.containsKey("") && mParameters.get("") != null)
			{
				// A param like ";BASE64:" is found
				mParameters.get("").remove("BASE64");
				if (mParameters.get("").isEmpty())
				{
					mParameters.remove("");
				}
			}
			// Removes the ";BASE64=..." spelling. An emptied "" entry has been removed above.
			mParameters.remove("BASE64");

			// Set a standardized simple "ENCODING=(B)ASE64" parameter, flag 64 selects "BASE64"
			Set<String> encoding = new HashSet<String>();
			// Flag 64 writes ENCODING=BASE64, otherwise ENCODING=B. decodeValue accepts both.
			boolean encodingRFC6350 = Flags.has(mMode, MimeDir.MODE_USE_BASE64_ENCODING);
			encoding.add(encodingRFC6350 ? "BASE64" : "B");
			mParameters.put("ENCODING", encoding);

			hasBeenFixed = true;
		}
		// else: not a valid ENCODING param, or there is no ENCODING param. Not a problem for us...
		return hasBeenFixed;
	}

	/**
	 * Returns the raw bytes for the given ENCODING value. With no parameter (or 8BIT with flag 1)
	 * these are the string's bytes in the platform default charset. B and BASE64 are decoded after
	 * the trailing '=' padding is stripped. Quoted-printable needs flag 1, and any other encoding
	 * throws UnknownEncodingException.
	 */
	protected static byte[] decodeValue(String encodedValue, String encodingParam, int parseMode) throws UnknownEncodingException,
		InvalidEncodingException
	{
		byte[] value;
		if (TextUtils.isEmpty(encodingParam) || (Flags.has(parseMode, MimeDir.MODE_COMPAT_VCARD21) && "8BIT".equalsIgnoreCase(encodingParam)))
		{
			// no encoding, use the raw bytes
			value = encodedValue.getBytes();
		}
		else if ("B".equalsIgnoreCase(encodingParam) || "BASE64".equalsIgnoreCase(encodingParam))
		{

			int valueLen = encodedValue.length();
			if (valueLen > 1 && encodedValue.charAt(valueLen - 1) == '=' && encodedValue.charAt(valueLen - 2) == '=')
			{
				// padded with '=='
				value = Base64.decode(encodedValue.substring(0, valueLen - 2), Base64.DEFAULT);
			}
			else if (valueLen > 0 && encodedValue.charAt(valueLen - 1) == '=')
			{
				// padded with '='
				value = Base64.decode(encodedValue.substring(0, valueLen - 1), Base64.DEFAULT);
			}
			else
			{
				// not padded
				value = Base64.decode(encodedValue, Base64.DEFAULT);
			}
		}
		else if (Flags.has(parseMode, MimeDir.MODE_COMPAT_VCARD21) && "QUOTED-PRINTABLE".equalsIgnoreCase(encodingParam))
		{
			// quoted-printable is only supported in vCard 2.1 compatible mode
			value = QuotedPrintable.decode(encodedValue, 9);
		}
		else
		{
			throw new UnknownEncodingException(encodingParam);
		}

		return value;

	}


	/**
	 * Gets the text value of this content line.
	 * 
	 * @return The text value.
	 * @throws UnknownEncodingException
	 * @throws InvalidEncodingException
	 */
	public String getTextValue() throws UnknownEncodingException, InvalidEncodingException
	{
		String encodingParam = getFirstParameterValue("ENCODING");
		String value = new String(decodeValue(mEncodedValue, encodingParam, mMode));
		// Only CR LF pairs are replaced, each by the two characters backslash and 'n', the escaped
		// newline of the text format. "a", CR, LF, "b" becomes a, backslash, n, b, while a lone LF
		// stays as it is.
		value = value.replace("\r\n", "\\n");
		return value;
	}


	/**
	 * Sets the text value of this content line.
	 * 
	 * @param value
	 *            The text value.
	 */
	public void setTextValue(String value)
	{

		// A value made only of VALUE-CHARs (no control characters except tab, non-ASCII allowed)
		// is stored verbatim and ENCODING is dropped. Anything else, such as text with a line
		// feed, is stored as Base64 of its default-charset bytes.
		if (getMatcher(sValuePattern, value).matches())
		{
			mEncodedValue = value;
			if (mParameters != null)
			{
				// remove encoding
				mParameters.remove("ENCODING");
			}
		}
		else
		{
			// NO_WRAP keeps the encoded value on one line, since the value pattern rejects line
			// breaks. Folding is left to the writer.
			mEncodedValue = Base64.encodeToString(value.getBytes(), Base64.NO_WRAP);
			boolean encodingRFC6350 = Flags.has(mMode, MimeDir.MODE_USE_BASE64_ENCODING);
			Set<String> encoding = new HashSet<String>();
			encoding.add(encodingRFC6350 ? "BASE64" : "B");
			ensureParameters().put("ENCODING", encoding);
		}
	}


	/**
	 * Gets the byte array value of this content line.
	 * 
	 * @return The byte array value.
	 */
	public byte[] getByteArrayValue() throws UnknownEncodingException, InvalidEncodingException
	{
		String encodingParam = getFirstParameterValue("ENCODING");
		return decodeValue(mEncodedValue, encodingParam, mMode);
	}


	/**
	 * Sets the byte array value of this content line.
	 * 
	 * @param value
	 *            The byte array value.
	 */
	public void setByteArrayValue(byte[] value)
	{
		mEncodedValue = Base64.encodeToString(value, Base64.NO_WRAP);
		boolean encodingRFC6350 = Flags.has(mMode, MimeDir.MODE_USE_BASE64_ENCODING);
		Set<String> encoding = new HashSet<String>();
		encoding.add(encodingRFC6350 ? "BASE64" : "B");
		ensureParameters().put("ENCODING", encoding);
	}


	@Override
	public String toString()
	{
		try
		{
			// flag 4: normalize the ENCODING parameter before writing
			boolean translateCompat = Flags.has(mMode, MimeDir.TOSTRING_FIX_ENCODING);

			// Requires a value to be set, since its length sizes the builder.
			StringBuilder builder = new StringBuilder(mEncodedValue.length() + 40);

			if (translateCompat)
			{
				// fixEncoding changes this line's value and parameters before they are written, so
				// the output uses the normalized ENCODING form.
				fixEncoding();
			}

			if (!TextUtils.isEmpty(mGroup))
			{
				builder.append(mGroup).append(".");
			}
			builder.append(mName);

			if (mParameters != null)
			{
				joinParameters(builder, mParameters, mMode);
			}

			builder.append(":").append(mEncodedValue);
			return builder.toString();
		}
		catch (InvalidParameterException e)
		{
			e.printStackTrace();
		}
		catch (org.dmfs.mimedir.exceptions.UnknownEncodingException e)
		{
			e.printStackTrace();
		}
		catch (InvalidEncodingException e)
		{
			e.printStackTrace();
		}

		// Any failure, such as an unnamed parameter without flag 8, yields an empty string instead
		// of a partial line.
		return "";
	}


	public void write(FoldingLineWriter writer) throws IOException
	{
		try
		{
			// flag 4: normalize the ENCODING parameter before writing
			if (Flags.has(mMode, MimeDir.TOSTRING_FIX_ENCODING))
			{
				fixEncoding();
			}

			if (!TextUtils.isEmpty(mGroup))
			{
				writer.write(mGroup).write(".");
			}
			writer.write(mName);

			if (mParameters != null)
			{
				joinParameters(writer, mParameters, mMode);
			}

			writer.write(":");

			if (hasParameter("ENCODING"))
			{
				// start the encoded value on a new folded line
				writer.foldeNow();
			}

			writer.writeLine(mEncodedValue);
		}
		catch (InvalidParameterException e)
		{
			throw new IOException(e.toString());
		}
		catch (UnknownEncodingException e)
		{
			e.printStackTrace();
		}
		catch (InvalidEncodingException e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Joins the parameters into an instance of {@link StringBuilder}.
	 * 
	 * @param builder
	 *            The builder to append the parameters.
	 * @param parameters
	 *            The {@link Map} of parameters.
	 * @param mode
	 *            The mode flags (8: write unnamed parameters, 128: write multiple values as a list).
	 * 
	 * @throws InvalidParameterException
	 *             if an unnamed parameter is found and unnamed parameters are not to be written
	 */
	private static void joinParameters(StringBuilder builder, Map<String, Set<String>> parameters, int mode) throws InvalidParameterException
	{
		// HashMap iteration order decides the order of parameters in the output. Unnamed values
		// are written as bare ";A;B" only with flag 8; otherwise the whole call fails.
		for (String key : parameters.keySet())
		{
			if (!TextUtils.isEmpty(key) || Flags.has(mode, MimeDir.TOSTRING_WRITE_UNNAMED_PARAMS))
			{
				if (TextUtils.isEmpty(key))
				{
					if (!valuesEmpty(parameters.get(key)))
					{
						builder.append(";");
						joinValues(builder, parameters.get(key), ";");
					}
				}
				else
				{
					Set<String> values = parameters.get(key);
					if (values.size() > 0)
					{
						// With flag 128 a key is written once as ";TYPE=a,b". Otherwise each value
						// repeats the name, as in ";TYPE=a;TYPE=b". Values containing ',', ':' or
						// ';' are double quoted.
						if (Flags.has(mode, MimeDir.NO_SPLIT_TYPES))
						{
							builder.append(";");
							builder.append(key).append("=");
							joinValues(builder, values, ",");
						}
						else
						{
							for (String value : values)
							{
								builder.append(";");
								builder.append(key).append("=");
								if (value.matches(".*[,:;].*"))
								{
									builder.append("\"").append(value).append("\"");
								}
								else
								{
									builder.append(value);
								}
							}
						}
					}
				}
			}
			else
			{
				throw new InvalidParameterException("Unnamed parameters are not allowed without TOSTRING_WRITE_UNNAMED_PARAMS");
			}
		}
	}

	/**
	 * Joins the parameters into a FoldingLineWriter.
	 * 
	 * @param writer
	 *            The writer to append the parameters.
	 * @param parameters
	 * @param mode
	 * @throws InvalidParameterException
	 * @throws IOException
	 */
	private static void joinParameters(FoldingLineWriter writer, Map<String, Set<String>> parameters, int mode) throws InvalidParameterException, IOException
	{
		for (String key : parameters.keySet())
		{
			if (!TextUtils.isEmpty(key) || Flags.has(mode, MimeDir.TOSTRING_WRITE_UNNAMED_PARAMS))
			{
				if (TextUtils.isEmpty(key))
				{
					if (!valuesEmpty(parameters.get(key)))
					{
						writer.write(";");
						joinValues(writer, parameters.get(key), ";");
					}
				}
				else
				{
					Set<String> values = parameters.get(key);
					if (values != null && values.size() > 0)
					{
						if (Flags.has(mode, MimeDir.NO_SPLIT_TYPES))
						{
							writer.write(";");
							writer.write(key).write("=");
							joinValues(writer, values, ",");
						}
						else
						{
							for (String value : values)
							{
								writer.write(";");
								writer.write(key).write("=");
								if (value.matches(".*[,:;].*"))
								{
									writer.write("\"").write(value).write("\"");
								}
								else
								{
									writer.write(value);
								}
							}
						}
					}
				}
			}
			else
			{
				throw new InvalidParameterException("Unnamed parameters are not allowed without TOSTRING_WRITE_UNNAMED_PARAMS");
			}
		}
	}

	/**
	 * Checks if the strings of the value set are empty. Returns false at the first occurrence of a not empty value.
	 * 
	 * @param values
	 *            Value set to check.
	 * @return true if all values of the values set are empty, null or the set is null
	 */
	private static boolean valuesEmpty(Set<String> values)
	{
		if (values == null || values.size() == 0)
		{
			return true;
		}
		for (String value : values)
		{
			if (!TextUtils.isEmpty(value))
			{
				return false;
			}
		}
		return true;
	}


	/**
	 * Joins the values into an instance of {@link StringBuilder}.
	 * 
	 * @param builder
	 *            The builder to append the values.
	 * @param values
	 *            The {@link Set} of values.
	 * @param delimiter
	 *            The delimiter to use.
	 */
	private static void joinValues(StringBuilder builder, Set<String> values, String delimiter)
	{
		boolean first = true;
		for (String value : values)
		{
			// Empty values are skipped, and the delimiter goes only between written values, so
			// {"", "a"} gives "a".
			if (!TextUtils.isEmpty(value))
			{
				if (!first)
				{
					builder.append(delimiter);
				}
				first = false;
				if (value.matches(".*[,:;].*"))
				{
					builder.append("\"").append(value).append("\"");
				}
				else
				{
					builder.append(value);
				}
			}
		}
	}

	/**
	 * Joins the values into an FoldingLineWriter.
	 * 
	 * @param writer The writer to append the values.
	 * @param values
	 * @param delimiter
	 * @throws IOException 
	 */
	private static void joinValues(FoldingLineWriter writer, Set<String> values, String delimiter) throws IOException
	{
		boolean first = true;
		for (String value : values)
		{
			if (!TextUtils.isEmpty(value))
			{
				if (!first)
				{
					writer.write(delimiter);
				}
				first = false;
				if (value.matches(".*[,:;].*"))
				{
					writer.write("\"").write(value).write("\"");
				}
				else
				{
					writer.write(value);
				}
			}
		}
	}

	/**
	 * Splits the line into chunks of maxSize characters joined by CR LF plus a space, so each
	 * continuation line starts with a space. With maxSize 4, "abcdefghij" becomes "abcd", " efgh",
	 * " ij". maxSize must be positive for the loop to advance.
	 */
	public static String foldLine(String line, int maxSize)
	{
		if (line.length() > maxSize)
		{
			ArrayList<String> lines = new ArrayList<String>();

			int pos = 0;
			while (pos < line.length())
			{
				int end = Math.min(pos + maxSize, line.length());
				lines.add(line.substring(pos, end));
				pos = end;
			}

			return StringUtils.bigJoinWithDelimiter("\r\n ", lines);
		}
		return line;
	}


}
