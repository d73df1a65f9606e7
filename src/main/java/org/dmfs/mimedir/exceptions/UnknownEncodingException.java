/*
 * Signals an unknown encoding; its only constructor forwards the message to
 * MimeDirFormatException.
 */
package org.dmfs.mimedir.exceptions;

public class UnknownEncodingException extends MimeDirFormatException
{

	private static final long serialVersionUID = 215060092771194111L;


	public UnknownEncodingException(String msg)
	{
		super(msg);
	}

}
