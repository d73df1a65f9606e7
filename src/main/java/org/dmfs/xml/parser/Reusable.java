package org.dmfs.xml.parser;

/**
 * A value that can be reset and filled again by the parser.
 */
public interface Reusable
{
	/**
	 * Reset this object, so it can be reused.
	 */
	public void recycle();
}
