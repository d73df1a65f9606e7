package org.dmfs.dav.exception;

import java.io.IOException;

/**
 * Thrown when a server returns a non reasonable error status code
 * 
 */
public class DavStatusException extends IOException {
	private static final long serialVersionUID = -1842141474519418960L;
	public final String method;
	public final int status;
	
	/**
	 * Argument order is status code, request, message; both extra values stay public.
	 */
	public DavStatusException(int statusCode, String request, String Message) {
		super (Message);
		
		this.method = request;
		this.status = statusCode;
	}
}
