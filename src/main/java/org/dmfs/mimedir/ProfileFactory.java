package org.dmfs.mimedir;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.dmfs.mimedir.exceptions.InvalidFormatException;

/**
 * Class implementing a factory to generate a profile for the given name
 *
 */
public abstract class ProfileFactory
{
	/**
	 * A map to keep track of registered profiles.
	 */
	private static final Map<String, Class<?>> mProfileList = new HashMap<String, Class<?>>();

	/**
	 * Registers a {@link Profile} to this factory.
	 *
	 * @param name
	 *            The name of the {@link Profile}.
	 * @param cl
	 *            The class of the {@link Profile}.
	 */
	public static void registerProfile(String name, Class<?> cl)
	{
		// Names are stored upper-cased, and lookups upper-case too, so profile names match
		// case-insensitively. Registering a name again replaces the class.
		mProfileList.put(name.toUpperCase(), cl);
	}

	/**
	 * Creates an empty {@link Profile} of the given name.
	 *
	 * @param name
	 *            The name of the {@link Profile} to create (e.g. "VCARD").
	 * @param mode Any reasonable combination of the {@link MimeDir} mode flags.
	 *
	 * @return A {@link Profile}.
	 * @throws IllegalAccessException
	 *             If a suitable constructor in the corresponding {@link Profile} can't be called.
	 * @throws InstantiationException
	 *             If the {@link Profile} identified by the name (e.g. "VCARD") couldn't be found or instantiated.
	 */
	public static Profile getProfileInstance(String name, int mode) throws IllegalAccessException, InstantiationException
	{
		Class<?> cls = mProfileList.get(name.toUpperCase());

		if (cls != null)
		{
			try
			{
				// getConstructor matches exact parameter types, so the profile needs a public
				// constructor taking Integer, not int.
				Constructor<?> ctor = cls.getConstructor(new Class[]
				{ Integer.class });
				return (Profile) ctor.newInstance(new Integer(mode));
			}
			catch (SecurityException e)
			{
				e.printStackTrace();
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (NoSuchMethodException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
			catch (InvocationTargetException e)
			{
				e.printStackTrace();
			}
		}

		// This is reached for unregistered names and also after any reflection failure, both with
		// the same message.
		throw new InstantiationException("\"" + name + "\" is not a registered profile");
	}

	/**
	 * Reads a {@link Profile} from an {@link UnfoldingLineReader}.
	 *
	 * @param lnr
	 *            The {@link UnfoldingLineReader} to read from.
	 * @param mode Any reasonable combination of the {@link MimeDir} mode flags.
	 *
	 * @return A {@link Profile} or <code>null</code> if no BEGIN line was found.
	 * @throws InstantiationException
	 *             If the {@link Profile} identified by the name (e.g. "VCARD") couldn't be found or instantiated.
	 * @throws InvalidFormatException
	 *             If the content line couldn't be read.
	 * @throws IOException
	 *             If the content line couldn't be read.
	 */
	public static Profile getProfileInstance(UnfoldingLineReader lnr, int mode) throws InstantiationException, InvalidFormatException, IOException
	{
		ContentLine contentLine;

		String line;

		do
		{
			// Lines before the first BEGIN are skipped. Null is returned only if the stream ends
			// without a BEGIN. Unlike readFromReader, an unparsable line here throws.
			if ((line = lnr.readLine()) == null)
			{
				return null;
			}
			contentLine = new ContentLine(line, mode);
		}
		while (!MimeDir.TYPE_BEGIN.equals(contentLine.getName().toUpperCase()));

		// The BEGIN value is upper-cased to match the registry keys.
		String name = contentLine.getEncodedValue().toUpperCase();
		Class<?> cls = mProfileList.get(name);

		if (cls != null)
		{
			try
			{
				Constructor<?> ctor = cls.getConstructor(new Class[]
				{ UnfoldingLineReader.class, Integer.class });

				// The constructor keeps reading from lnr after the BEGIN line, up to the profile's
				// END.
				return (Profile) ctor.newInstance(lnr, new Integer(mode));

			}
			catch (SecurityException e)
			{
				e.printStackTrace();
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (NoSuchMethodException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
			catch (InvocationTargetException e)
			{
				Throwable cause = e.getCause();
				if (cause instanceof InvalidFormatException)
				{
					throw (InvalidFormatException) cause;
				}
				if (cause instanceof IOException)
				{
					throw (IOException) cause;
				}
				throw (InstantiationException) new InstantiationException("\"" + name + "\" could not be instantiated").initCause(cause);
			}
		}

		throw new InstantiationException("\"" + name + "\" is not a registered profile");
	}

	/**
	 * Reads a {@link Profile} from a {@link ContentLine}.
	 *
	 * @param contentLine
	 *            The {@link ContentLine} to read from. It has to be a BEGIN line of the desired {@link Profile}.
	 * @param lnr
	 *            The {@link UnfoldingLineReader} to continue reading from.
	 * @param mode Any reasonable combination of the {@link MimeDir} mode flags.
	 *
	 * @return A {@link Profile} or <code>null</code> if the content line is not a BEGIN line.
	 * @throws IllegalAccessException
	 *             If a suitable constructor in the corresponding {@link Profile} can't be called.
	 * @throws InstantiationException
	 *             If the {@link Profile} identified by the name (e.g. "VCARD") couldn't be found or instantiated.
	 */
	public static Profile getProfileInstance(ContentLine contentLine, UnfoldingLineReader lnr, int mode) throws IllegalAccessException, InstantiationException
	{

		// Returns null for a line that is not BEGIN. A BEGIN naming an unregistered or
		// non-constructible profile throws.
		if (MimeDir.TYPE_BEGIN.equals(contentLine.getName().toUpperCase()))
		{

			String name = contentLine.getEncodedValue().toUpperCase();
			Class<?> cls = mProfileList.get(name);

			if (cls != null)
			{
				try
				{
					Constructor<?> ctor = cls.getConstructor(new Class[]
					{ UnfoldingLineReader.class, Integer.class });

					return (Profile) ctor.newInstance(lnr, new Integer(mode));

				}
				catch (SecurityException e)
				{
					e.printStackTrace();
				}
				catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				}
				catch (NoSuchMethodException e)
				{
					e.printStackTrace();
				}
				catch (IllegalAccessException e)
				{
					e.printStackTrace();
				}
				catch (InvocationTargetException e)
				{
					throw (InstantiationException) new InstantiationException("\"" + name + "\" could not be instantiated").initCause(e.getCause());
				}
			}

			throw new InstantiationException("\"" + name + "\" is not a registered profile");
		}
		return null;
	}
}
