/*
 * Checked exception whose only state is the message given to its constructor.
 */
package org.dmfs.dav.exceptions;

public class NotFoundException extends Exception {

	private static final long serialVersionUID = -5440809036044859699L;

	public NotFoundException(String string) {
		super(string);
	}

}
