package org.dmfs.dav.exception;

import java.io.IOException;

/**
 * Thrown when the connection to a DAV server fails.
 */
public class DavConnectionException extends IOException
{
}
