package org.dmfs.dav.exceptions;

/**
 * Thrown when a server returns a wrong response.
 * 
 */
public class DavProtocolException extends Exception {
}
