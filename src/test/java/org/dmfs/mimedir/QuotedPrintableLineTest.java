package org.dmfs.mimedir;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.dmfs.utils.InvalidEncodingException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * vCard 2.1 quoted-printable values, read the way a vCard is read: unfolded by {@link UnfoldingLineReader}, decoded by
 * {@link ContentLine}.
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


	@Test
	public void softLineBreakAndEscapesAreDecoded() throws Exception
	{
		ContentLine line = readLine("NOTE;ENCODING=QUOTED-PRINTABLE:caf=C3=A9 one=0D=0Aline=\r\n two\r\nFN:x\r\n");

		assertEquals("NOTE", line.getName());
		assertEquals("caf\u00e9 one\\nline two", line.getTextValue());
	}


	@Test(expected = InvalidEncodingException.class)
	public void malformedEscapeIsRefused() throws Exception
	{
		readLine("NOTE;ENCODING=QUOTED-PRINTABLE:bad=Z1\r\n").getTextValue();
	}
}
