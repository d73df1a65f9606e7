package org.dmfs.mimedir.exceptions;

/**
 * Base of the exceptions the mimedir classes throw.
 */
public class MimeDirException extends Exception
{
	private static final long serialVersionUID = 1L;


	public MimeDirException(String msg)
	{
		super(msg);
	}
}
