package org.dmfs.dav.exception;

/**
 * Carries only a message; no constructor takes a cause.
 */
public class DavHttpException extends Exception {

	private static final long serialVersionUID = -5440809036044859699L;

	public DavHttpException(String string) {
		super(string);
	}

}
