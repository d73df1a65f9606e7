package org.dmfs.mimedir.exceptions;

/**
 * Thrown if a parameter can't be set, see {@link InvalidParameterException}.
 */
public class MimeDirParameterException extends MimeDirException
{
	private static final long serialVersionUID = 1L;


	public MimeDirParameterException(String msg)
	{
		super(msg);
	}
}
