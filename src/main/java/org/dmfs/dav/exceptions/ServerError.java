package org.dmfs.dav.exceptions;

import java.io.IOException;

/**
 * Thrown when a server returns a non reasonable error status code
 * 
 */
public class ServerError extends IOException {
	private static final long serialVersionUID = -1842141474519418960L;
	public final String request;
	public final int statusCode;
	
	/**
	 * Argument order is status code, request, message; both extra values stay public.
	 */
	public ServerError(int statusCode, String request, String Message) {
		super (Message);
		
		this.request = request;
		this.statusCode = statusCode;
	}
}
