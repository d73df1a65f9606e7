package org.dmfs.mimedir.exceptions;

/**
 * Exception that will be thrown if we encounter an invalid parameter.
 * 
 */
public class InvalidParameterException extends MimeDirParameterException
{
	private static final long serialVersionUID = -1289542327241433342L;


	/**
	 * Distinct from java.security.InvalidParameterException, which is unchecked; check imports
	 * when catching.
	 */
	public InvalidParameterException(String msg)
	{
		super(msg);
	}
}
