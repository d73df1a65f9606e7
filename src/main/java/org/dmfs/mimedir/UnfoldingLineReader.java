package org.dmfs.mimedir;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dmfs.utils.Flags;
import org.dmfs.utils.StringUtils;

/**
 * Class which allows reading content lines from a BufferedReader with automatic unfolding
 * 
 */
public class UnfoldingLineReader
{

	/**
	 * Also used as the mark read-ahead limit.
	 */
	private final static int DEFAULT_BUFFER_SIZE = 20 * 1024;

	/**
	 * Matcher objects are not thread-safe, so each thread keeps one matcher and resets it per
	 * line. The pattern matches the encoding name in any case.
	 */
	private final static ThreadLocal<Matcher> sMatcher = new ThreadLocal<Matcher>()
	{
		public Matcher initialValue()
		{
			return Pattern.compile("[Qq][Uu][Oo][Tt][Ee][Dd]-[Pp][Rr][Ii][Nn][Tt][Aa][Bb][Ll][Ee]").matcher("");
		}
	};

	private BufferedReader mReader;

	private final String mCharset;

	private final int mMode;

	private final ArrayList<String> mUnfoldedLines = new ArrayList<String>();

	private final boolean mVCard21CompatMode;

	/**
	 * Creates an {@link UnfoldingLineReader} from the given input stream.
	 * 
	 * @param inputStream
	 *            The {@link InputStream} to read from.
	 */
	public UnfoldingLineReader(InputStream inputStream, String charset, int mode) throws UnsupportedEncodingException
	{
		mReader = new BufferedReader(new InputStreamReader(inputStream, charset), DEFAULT_BUFFER_SIZE);
		mCharset = charset;
		mMode = mode;
		mVCard21CompatMode = Flags.has(mMode, MimeDir.MODE_COMPAT_VCARD21);
	}

	/**
	 * Reads a line which may contain folding sequences from the underlying stream and returns it unfolded. <code>Null</code> is returned, if the stream is finished.
	 * 
	 * In vCard 2.1 compatibility mode it also handles soft line breaks in quoted-printable values, which are kept in the result.
	 * 
	 * @return The unfolded line.
	 * @throws IOException
	 *             If the stream couldn't be read.
	 */
	public String readLine() throws IOException
	{
		Matcher matcher = sMatcher.get();

		BufferedReader reader = mReader;
		String line;

		if ((line = reader.readLine()) == null)
		{
			return null;
		}
		mUnfoldedLines.clear();
		mUnfoldedLines.add(line);

		boolean foldedquopri = false;

		if (mVCard21CompatMode)
		{
			String trimmedLine = line.trim();
			matcher.reset(trimmedLine);
			// In vCard 2.1 mode, a quoted-printable line ending in '=' has a soft line break. The
			// next line is joined even without leading whitespace.
			if (matcher.find() && trimmedLine.endsWith("="))
			{
				foldedquopri = true;
			}
		}

		// Marks before peeking at the next line's first char, so it can be pushed back if that
		// line is not a continuation.
		reader.mark(DEFAULT_BUFFER_SIZE);

		char[] nextChar = new char[1];

		while (reader.read(nextChar) == 1)
		{

			// This is a folded line. The leading space or tab was consumed by read() and is
			// dropped, and the rest is appended without a separator.
			if ((nextChar[0] == ' ' || nextChar[0] == '\t') && !foldedquopri)
			{
				if ((line = reader.readLine()) != null)
				{
					mUnfoldedLines.add(line);
				}
			}
			else
			{
				if (mVCard21CompatMode && foldedquopri)
				{

					// For quoted-printable continuations, the line break and the peeked char are
					// kept verbatim in the result.
					mUnfoldedLines.add("\r\n");
					mUnfoldedLines.add(new String(nextChar));
					if ((line = reader.readLine()) != null)
					{
						mUnfoldedLines.add(line);
					}
					// a trailing '=' continues the quoted-printable value on the next line
					foldedquopri = ((line != null && line.trim().endsWith("=")) || (line == null || line.length() == 0) && nextChar[0] == '=');

				}
				else
				{
					try
					{
						// push back the first character of the next line
						reader.reset();
						break;
					}
					catch (IOException e)
					{
						// the mark is no longer valid, continue with the next line
						mUnfoldedLines.clear();

						if ((line = reader.readLine()) != null)
						{
							mUnfoldedLines.add(line);
							foldedquopri = false;
							if (mVCard21CompatMode)
							{
								String trimmedLine = line.trim();
								matcher.reset(trimmedLine);
								foldedquopri = (matcher.find() && trimmedLine.endsWith("="));
							}
						}
					}
				}
			}

			reader.mark(DEFAULT_BUFFER_SIZE); // prepare for the next character
		}

		// The pieces are joined with no separator between them.
		return StringUtils.bigJoin(mUnfoldedLines);
	}

	/**
	 * Sets the stream to read from.
	 * 
	 * @param inputStream
	 *            The {@link InputStream} to read from.
	 * @throws UnsupportedEncodingException
	 */
	public void reset(InputStream inputStream) throws UnsupportedEncodingException
	{
		// Only the stream is replaced. Charset and mode stay as given to the constructor.
		mReader = new BufferedReader(new InputStreamReader(inputStream, mCharset), DEFAULT_BUFFER_SIZE);
		mUnfoldedLines.clear();
	}

}
