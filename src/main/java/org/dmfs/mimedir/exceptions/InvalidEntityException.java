/*
 * Signals an invalid entity; its only constructor passes the message to MimeDirException.
 */
package org.dmfs.mimedir.exceptions;

public class InvalidEntityException extends MimeDirException
{
	private static final long serialVersionUID = -8115963072951443686L;

	public InvalidEntityException(String msg)
	{
		super(msg);
	}

}
