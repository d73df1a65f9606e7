package org.dmfs.http;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.ContentType;


/**
 * The body of an {@link HttpRequest}.
 */
public interface RequestEntity
{
	public ContentType contentType();


	/**
	 * Returns the length of the body in bytes or -1 if it's not known.
	 */
	public long contentLength();


	public void writeContent(OutputStream out) throws IOException;
}
