/*
 * Checked exception with no fields or constructors, so its message is always null.
 */
package org.dmfs.dav.exceptions;

public class UnauthorizedException extends Exception {
}
