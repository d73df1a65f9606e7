package org.dmfs.mimedir.exceptions;

/**
 * Exception that will be thrown if we encounter a component that doesn't conform to the current profile definition.
 * 
 */
public class InvalidComponentException extends MimeDirException
{
	private static final long serialVersionUID = 6914136527927644048L;


	/**
	 * Only a message is carried; no underlying cause is chained to this checked exception.
	 */
	public InvalidComponentException(String msg)
	{
		super(msg);
	}
}
