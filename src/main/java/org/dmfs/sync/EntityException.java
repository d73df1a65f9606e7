package org.dmfs.sync;

/**
 * Exception for errors concerning a sync entity.
 */
public class EntityException extends Exception
{
	/**
	 * Fixed so serialized instances stay compatible across changes to this class.
	 */
	private static final long serialVersionUID = -5020375336572048775L;


	public EntityException(String message)
	{
		super(message);
	}
}
