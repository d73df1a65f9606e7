package org.dmfs.util;

/**
 * Exception of the vCard layer, declared by the vCard entities and the sync adapter.
 */
public class VCardException extends Exception
{
	private static final long serialVersionUID = 1L;
}
