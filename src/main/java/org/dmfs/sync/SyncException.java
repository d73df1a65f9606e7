package org.dmfs.sync;

/**
 * Exception for errors concerning a sync entity or a sync run.
 */
public class SyncException extends Exception
{
	/**
	 * Fixed so serialized instances stay compatible across changes to this class.
	 */
	private static final long serialVersionUID = -5020375336572048775L;


	public SyncException(String message)
	{
		super(message);
	}
}
