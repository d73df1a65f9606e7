package org.dmfs.utils;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.QuotedPrintableCodec;


/**
 * Quoted-printable decoding (RFC 2045), handed on to commons-codec.
 */
public final class QuotedPrintable
{
	/**
	 * Decodes a quoted-printable value. Soft line breaks ("=" at the end of a line) are removed along with the line
	 * break, so folded values are joined.
	 * 
	 * @param value
	 *            The encoded value.
	 * @param mode
	 *            Mode flags of the caller; the decoding is the same for all modes.
	 * @return The decoded bytes.
	 * @throws InvalidEncodingException
	 *             if the value is no valid quoted-printable text.
	 */
	public static byte[] decode(String value, int mode) throws InvalidEncodingException
	{
		try
		{
			return QuotedPrintableCodec.decodeQuotedPrintable(value.getBytes());
		}
		catch (DecoderException e)
		{
			throw new InvalidEncodingException("invalid quoted-printable value", e);
		}
	}
}
