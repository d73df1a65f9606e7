package org.dmfs.sync.exceptions;

/**
 * Denotes an out of sync exception.
 * 
 */
public class OutOfSyncException extends Exception
{
	/**
	 * Exceptions are Serializable, so a fixed id keeps the serialized form stable across builds.
	 */
	private static final long serialVersionUID = 873149065161162361L;


	public OutOfSyncException(String message)
	{
		super(message);
	}

}
