package org.dmfs.mimedir;

import java.io.ByteArrayInputStream;

import org.dmfs.utils.InvalidEncodingException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * vCard 2.1 quoted-printable values, read the way a vCard is read: unfolded by {@link UnfoldingLineReader}, decoded by
 * {@link ContentLine}. (Valid values are read in the vCard tests.)
 */
@RunWith(RobolectricTestRunner.class)
public class QuotedPrintableLineTest
{
	/**
	 * The parse mode dav/CardDavClient reads vCards with.
	 */
	private final static int MODE = 0x1f;


	private ContentLine readLine(String text) throws Exception
	{
		UnfoldingLineReader reader = new UnfoldingLineReader(new ByteArrayInputStream(text.getBytes("UTF-8")), "UTF-8", MODE);
		return new ContentLine(reader.readLine(), MODE);
	}


	@Test(expected = InvalidEncodingException.class)
	public void malformedEscapeIsRefused() throws Exception
	{
		readLine("NOTE;ENCODING=QUOTED-PRINTABLE:bad=Z1\r\n").getTextValue();
	}
}
