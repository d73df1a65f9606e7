package org.dmfs.mimedir.exceptions;

/**
 * Thrown if a value is not in the encoding or format it claims, see {@link UnknownEncodingException}.
 */
public class MimeDirFormatException extends MimeDirException
{
	private static final long serialVersionUID = 1L;


	public MimeDirFormatException(String msg)
	{
		super(msg);
	}
}
