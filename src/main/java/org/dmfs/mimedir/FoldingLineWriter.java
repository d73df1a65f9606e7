package org.dmfs.mimedir;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes line-folding lines.
 *
 */
public final class FoldingLineWriter
{
	/**
	 * Default maximum line length.
	 */
	private final static int DEFAULT_MAX_LINE_LENGTH = 77;

	/**
	 * The terminator for normal lines.
	 */
	private final static byte[] NEW_LINE =
	{ '\r', '\n' };

	/**
	 * The terminator for folded lines.
	 */
	private final static byte[] FOLDING_NEW_LINE =
	{ '\r', '\n', ' ' };

	/**
	 * The output stream we write to.
	 */
	private final OutputStream mOutput;

	/**
	 * The maximum line length.
	 */
	private final int mMaxLineLength;

	/**
	 * If set to <code>true</code>, we force a line-fold on next write.
	 */
	private boolean mFoldeNext = false;

	/**
	 * The current position within the line.
	 */
	private int mPos = 0;

	/**
	 * Creates a new {@link FoldingLineWriter} with a defaults maximum line length.
	 * 
	 * @param output
	 *            The {@link OutputStream} where to write to.
	 */
	public FoldingLineWriter(OutputStream output)
	{
		mOutput = output;
		mMaxLineLength = DEFAULT_MAX_LINE_LENGTH;
	}

	/**
	 * Creates a new {@link FoldingLineWriter}.
	 * 
	 * @param output
	 *            The {@link OutputStream} where to write to.
	 * @param maxLineLength
	 *            the maximum line length.
	 */
	public FoldingLineWriter(OutputStream output, int maxLineLength)
	{
		mOutput = output;
		mMaxLineLength = maxLineLength;
	}

	/**
	 * Writes a string that can exceed the maximum line length.
	 * 
	 * @param line
	 *            The string to be written.
	 * @return This {@link FoldingLineWriter}.
	 * @throws IOException
	 *             if an error occurs while writing to the output stream.
	 */
	public FoldingLineWriter write(String line) throws IOException
	{
		if (line == null || line.length() == 0)
		{
			return this;
		}
		int lineLength = line.length();

		/*
		 * If we are in a folding context (mFoldeNext is true), but the current position is 0, we can ignore the folding.
		 */
		if (mFoldeNext && (mPos != 0))
		{
			// A fold that was left pending when the previous write ended exactly at the maximum
			// length is emitted only here, once more text follows. The leading space of the fold
			// marker counts as position 1.
			mOutput.write(FOLDING_NEW_LINE);
			mPos = 1;

		}

		/*
		 * If the string would exceed the maximum line length, we have to break it into chunks.
		 */
		if (mPos + lineLength > mMaxLineLength)
		{
			// linePos is the index of the last character already written. Starting at -1 makes the
			// first chunk begin at index 0.
			int linePos = -1; // the position within the line
			do
			{
				// the index of the last character to be written, excluding the character at this position
				int lineEnd = Math.min(mMaxLineLength + linePos + 1 - mPos, lineLength);
				// keep a surrogate pair together in one chunk
				if (lineEnd < lineLength && lineEnd - 1 > linePos + 1 && Character.isHighSurrogate(line.charAt(lineEnd - 1))
					&& Character.isLowSurrogate(line.charAt(lineEnd)))
				{
					lineEnd--;
				}
				// Example with max 77, mPos 10 and a 100 char string: lineEnd = min(77 - 1 + 1 -
				// 10, 100) = 67, so 67 chars fill the line. After the fold (mPos 1), lineEnd =
				// min(77 + 66 + 1 - 1, 100) = 100, so 33 chars follow and mPos becomes 34.
				int written = lineEnd - linePos - 1;
				// Lengths are counted in Java chars, while the bytes come from the platform
				// default charset.
				mOutput.write(line.substring(linePos + 1, lineEnd).getBytes());
				linePos = lineEnd - 1;

				// there is more to do, then this is a folding line
				if (linePos + 1 < lineLength)
				{
					mOutput.write(FOLDING_NEW_LINE);
					mPos = 1;
				}
				else
				{
					mPos += written;
					break;
				}
			}
			// repeat as long as we don't reach the end of the line
			while (true);
		}
		else
		{
			mOutput.write(line.getBytes());
			mPos += lineLength;
		}

		// activate folding if last written char is at mMaxLineLength position
		mFoldeNext = (mPos == mMaxLineLength);
		return this;
	}

	/**
	 * Writes a complete line.
	 * 
	 * @param line
	 *            The line to write.
	 * @return This {@link FoldingLineWriter}.
	 * @throws IOException
	 */
	public FoldingLineWriter writeLine(String line) throws IOException
	{
		this.write(line);
		mOutput.write(NEW_LINE);
		// mFoldeNext is not cleared here. A pending fold is still skipped, because write() folds
		// only when mPos is not 0.
		mPos = 0;
		return this;
	}

	/**
	 * Ends the current line without adding content and resets the position.
	 */
	public FoldingLineWriter writeLine() throws IOException
	{
		mOutput.write(NEW_LINE);
		mPos = 0;
		return this;
	}

	/**
	 * Forces that a line-fold will be written on next write()
	 */
	public FoldingLineWriter foldeNow()
	{
		// The fold is emitted only if the next write() has content and the current position is not
		// 0.
		mFoldeNext = true;
		return this;
	}
}
