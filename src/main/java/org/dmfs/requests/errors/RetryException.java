package org.dmfs.requests.errors;

/**
 * Thrown when the server answered with a status that may go away when the request is sent again.
 */
public class RetryException extends Exception
{
	private final int status;


	public RetryException(int status, String message)
	{
		super(message);
		this.status = status;
	}


	/**
	 * @return the HTTP status of the response.
	 */
	public int getStatus()
	{
		return status;
	}
}
