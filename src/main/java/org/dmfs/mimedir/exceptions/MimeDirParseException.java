package org.dmfs.mimedir.exceptions;

/**
 * Thrown if a content line or profile can't be parsed, see {@link InvalidFormatException}.
 */
public class MimeDirParseException extends MimeDirException
{
	private static final long serialVersionUID = 1L;


	public MimeDirParseException(String msg)
	{
		super(msg);
	}
}
