/*
 * Round-trips vCards: text is read through UnfoldingLineReader and ProfileFactory, checked,
 * written with VCard.write, then read and checked again. writeAndRead also fails on any written
 * line longer than 77 bytes, so every write is checked for folding. The tests cover version 3.0
 * and version 2.1 with quoted-printable, cards built entity by entity, a surrogate pair at a fold,
 * and the refusal of a missing END or a badly encoded value. VCard.register runs once before every
 * read.
 */
package org.dmfs.mimedir.vcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.ProfileFactory;
import org.dmfs.mimedir.UnfoldingLineReader;
import org.dmfs.mimedir.exceptions.InvalidFormatException;
import org.dmfs.mimedir.exceptions.MimeDirFormatException;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * Reads vCards the way CardDavClient.getCard does (UnfoldingLineReader, ProfileFactory, mode 0x1f), writes them back and reads the result again.
 */
@RunWith(RobolectricTestRunner.class)
public class VCardTest
{
	/**
	 * The same mode goes to the reader, to ProfileFactory and to cards built by hand, so read and
	 * built cards are treated alike.
	 */
	private final static int MODE = 0x1f;

	/**
	 * Filled with i * 7 cast to byte, so values past 127 wrap (i = 20 gives 140, stored as -116).
	 * The image therefore holds negative bytes, which base64 must carry unchanged.
	 */
	private final static byte[] PHOTO = new byte[100];

	static
	{
		for (int i = 0; i < PHOTO.length; ++i)
		{
			PHOTO[i] = (byte) (i * 7);
		}
	}


	@BeforeClass
	public static void register()
	{
		VCard.register();
	}


	private static VCard read(String text) throws Exception
	{
		// The text is encoded as UTF-8, and the reader is told the same charset, so characters
		// outside ASCII survive.
		UnfoldingLineReader reader = new UnfoldingLineReader(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), "UTF-8", MODE);
		return (VCard) ProfileFactory.getProfileInstance(reader, MODE);
	}


	private static VCard writeAndRead(VCard card) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		card.write(out);
		String text = out.toString("UTF-8");
		// Splitting on CRLF yields the physical lines. Bytes are counted, not chars, so a
		// multi-byte character counts in full toward the 77-byte limit.
		for (String line : text.split("\r\n"))
		{
			if (line.getBytes(StandardCharsets.UTF_8).length > 77)
			{
				fail("line not folded: " + line);
			}
		}
		return read(text);
	}


	@Test
	public void testVCard30() throws Exception
	{
		// 100 bytes encode to 136 base64 characters. The split at 60 puts the rest on a
		// continuation line led by a space, which the reader must unfold.
		String photo = java.util.Base64.getEncoder().encodeToString(PHOTO);
		// The NOTE continuation line starts with two spaces: unfolding drops the CRLF and one
		// space, leaving " across", and "\," and "\n" unescape to a comma and a newline. The TEL
		// types come once as a comma list and once as two TYPE parameters.
		String card = "BEGIN:VCARD\r\n" + "VERSION:3.0\r\n" + "N:Doe;John;Quincy;Dr.;Jr.\r\n" + "FN:John Doe\r\n" + "TEL;TYPE=CELL,VOICE:+1 555 0100\r\n"
			+ "TEL;TYPE=WORK;TYPE=FAX:+1 555 0199\r\n" + "item1.TEL:+1 555 0123\r\n" + "item1.X-ABLABEL:Boat\r\n"
			+ "EMAIL;TYPE=INTERNET,HOME:john@example.com\r\n" + "ADR;TYPE=WORK:;Suite 5;1 Main St;Springfield;IL;62701;USA\r\n"
			+ "NOTE:A long note\\, that is folded\r\n  across two lines\\nwith a new line\r\n" + "PHOTO;ENCODING=b;TYPE=JPEG:" + photo.substring(0, 60) + "\r\n "
			+ photo.substring(60) + "\r\n" + "END:VCARD\r\n";

		VCard vcard = read(card);
		check30(vcard);
		// Checking again after the write proves that the writer keeps every value that was read.
		check30(writeAndRead(vcard));
	}


	private static void check30(VCard vcard) throws Exception
	{
		StructuredTextEntity n = (StructuredTextEntity) vcard.getFirstEntity("N");
		assertArrayEquals(new String[] { "Doe", "John", "Quincy", "Dr.", "Jr." }, n.getData());
		assertEquals("John Doe", ((TextEntity) vcard.getFirstEntity("FN")).getValue());

		List<MimeDirEntity> tels = vcard.getEntities("TEL");
		// item1.TEL counts as a TEL; the group prefix is not part of the entity name.
		assertEquals(3, tels.size());
		TextEntity cell = (TextEntity) tels.get(0);
		assertEquals("+1 555 0100", cell.getValue());
		assertEquals(2, cell.getType()); // Phone.TYPE_MOBILE
		// The two separate TYPE parameters, WORK and FAX, are read together as one type.
		assertEquals(4, ((TextEntity) tels.get(1)).getType()); // Phone.TYPE_FAX_WORK

		// the X-ABLABEL of the same group gives the custom type of the third number
		TextEntity boat = (TextEntity) tels.get(2);
		TextEntity label = (TextEntity) vcard.getFirstEntity("X-ABLABEL");
		assertEquals(boat.getGroupName(), label.getGroupName());
		// "Boat" is no known label, so it maps to type 0 together with "Boat" as the custom type.
		assertEquals(0, PhoneTypes.getTypeFromLabel(label.getValue()));
		assertEquals("Boat", PhoneTypes.getCustomTypeFromLabel(label.getValue()));

		TextEntity email = (TextEntity) vcard.getFirstEntity("EMAIL");
		assertEquals("john@example.com", email.getValue());
		assertEquals(1, email.getType()); // Email.TYPE_HOME

		StructuredTextEntity adr = (StructuredTextEntity) vcard.getFirstEntity("ADR");
		// The ADR value begins with ";", so its empty first component reads as null, not "". Index
		// 2 is the street and index 6 the country.
		assertNull(adr.getComponent(0));
		assertEquals("1 Main St", adr.getComponent(2));
		assertEquals("USA", adr.getComponent(6));
		assertEquals(2, adr.getType()); // StructuredPostal.TYPE_WORK

		// Traced from the input: "note\," plus " across" after unfolding, then "\n" becomes a real
		// newline.
		assertEquals("A long note, that is folded across two lines\nwith a new line", ((TextEntity) vcard.getFirstEntity("NOTE")).getValue());

		PhotoEntity photo = (PhotoEntity) vcard.getFirstEntity("PHOTO");
		assertArrayEquals(PHOTO, photo.getData());
		// The photo is inline data, so it has no URL.
		assertNull(photo.getUrl());
	}


	@Test
	public void testVCard21QuotedPrintable() throws Exception
	{
		// The charset and encoding parameters make "=C3=BC" decode as UTF-8 to ü, as in the
		// expected Müller. TEL uses bare 2.1 parameters. In the NOTE, "=0D=0A" is a line break,
		// read back as "\n", and the trailing "=" is a soft break that joins the next line, which
		// has no leading space.
		String card = "BEGIN:VCARD\r\n" + "VERSION:2.1\r\n" + "N;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:M=C3=BCller;J=C3=BCrgen\r\n"
			+ "TEL;HOME;VOICE:+49 30 1234\r\n" + "NOTE;QUOTED-PRINTABLE:First line=0D=0A=\r\nsecond line\r\n" + "END:VCARD\r\n";

		VCard vcard = read(card);
		check21(vcard);
		check21(writeAndRead(vcard));
	}


	private static void check21(VCard vcard) throws Exception
	{
		StructuredTextEntity n = (StructuredTextEntity) vcard.getFirstEntity("N");
		assertEquals("Müller", n.getComponent(0));
		assertEquals("Jürgen", n.getComponent(1));
		assertEquals(1, ((TextEntity) vcard.getFirstEntity("TEL")).getType()); // Phone.TYPE_HOME
		assertEquals("First line\nsecond line", ((TextEntity) vcard.getFirstEntity("NOTE")).getValue());
	}


	/**
	 * Builds a card the way the vCard entities write theirs (VCard.createEntity, setType) and reads it back.
	 */
	@Test
	public void testCreateEntities() throws Exception
	{
		// The hand-built card gets no VERSION entity, yet the result below has VERSION 3.0, so the
		// writer supplies it.
		VCard vcard = new VCard(MODE);
		// The null and empty N components must be written without breaking the positions of the
		// others.
		vcard.addEntity(VCard.createEntity("", "N", new String[] { "Doe", "Jane", null, "", "" }));
		// The shared group name ties the TEL to its X-ABLABEL. After the round trip the TEL
		// reports type 7 while the label stays "Boat" in the same group.
		TextEntity tel = (TextEntity) VCard.createEntity("itemtel1555", "TEL", "+1 555");
		tel.setType(PhoneTypes.getTypeFromCustomType("Boat"));
		vcard.addEntity(tel);
		vcard.addEntity(VCard.createEntity("itemtel1555", "X-ABLABEL", PhoneTypes.getLabel(0, "Boat")));
		TextEntity email = (TextEntity) VCard.createEntity("", "EMAIL", "jane@example.com");
		email.setType(2); // Email.TYPE_WORK
		vcard.addEntity(email);
		// The note holds ";", ",", a backslash and a newline; each must be escaped on write and
		// unescaped on read to come back equal.
		vcard.addEntity(VCard.createEntity("", "NOTE", "a; b, c\\\nd"));
		vcard.addEntity(VCard.createEntity("", "BDAY", new java.util.Date(0)));
		vcard.addEntity(VCard.createEntity("", "PHOTO", PHOTO));

		VCard result = writeAndRead(vcard);
		assertEquals("3.0", ((TextEntity) result.getFirstEntity("VERSION")).getValue());
		assertEquals("Jane", ((StructuredTextEntity) result.getFirstEntity("N")).getComponent(1));
		TextEntity resultTel = (TextEntity) result.getFirstEntity("TEL");
		assertEquals(7, resultTel.getType()); // Phone.TYPE_OTHER
		assertEquals("Boat", ((TextEntity) result.getFirstEntity("X-ABLABEL")).getValue());
		assertEquals("itemtel1555", resultTel.getGroupName());
		assertEquals(2, ((TextEntity) result.getFirstEntity("EMAIL")).getType());
		assertEquals("a; b, c\\\nd", ((TextEntity) result.getFirstEntity("NOTE")).getValue());
		assertEquals(new java.util.Date(0), ((DateEntity) result.getFirstEntity("BDAY")).getDate());
		assertArrayEquals(PHOTO, ((PhotoEntity) result.getFirstEntity("PHOTO")).getData());
	}


	/**
	 * A character outside the BMP (two Java chars) that falls on a fold is written whole.
	 */
	@Test
	public void testFoldSurrogatePair() throws Exception
	{
		// "NOTE:" plus 71 letters is 76 bytes. The 4-byte UTF-8 encoding of the surrogate pair
		// cannot fit within the 77-byte limit, so a fold must fall there, and splitting between
		// the two chars would damage the character.
		String note = new String(new char[71]).replace('\0', 'a') + "\uD83D\uDE00 end";
		VCard vcard = new VCard(MODE);
		vcard.addEntity(VCard.createEntity("", "NOTE", note));
		assertEquals(note, ((TextEntity) writeAndRead(vcard).getFirstEntity("NOTE")).getValue());
	}


	/**
	 * A card without END:VCARD is refused; CardDavClient.getCard catches the exception and returns null.
	 */
	@Test(expected = InvalidFormatException.class)
	public void testMissingEnd() throws Exception
	{
		// Reading ends at end of stream without END:VCARD and throws InvalidFormatException.
		read("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:John Doe\r\n");
	}


	/**
	 * A value that is not in its encoding is refused with a MimeDirException, which the vCard entity constructors declare.
	 */
	@Test
	public void testBadEncoding() throws Exception
	{
		// Reading succeeds; the bad values are decoded only when getValue or getData is called,
		// which is where the errors are expected.
		VCard vcard = read("BEGIN:VCARD\r\nVERSION:2.1\r\nNOTE;ENCODING=QUOTED-PRINTABLE:bad=ZZ\r\nPHOTO;ENCODING=BASE64:#not base64#\r\nEND:VCARD\r\n");
		try
		{
			((TextEntity) vcard.getFirstEntity("NOTE")).getValue();
			fail("bad quoted-printable accepted");
		}
		catch (MimeDirFormatException e)
		{
			// refused
		}
		try
		{
			((PhotoEntity) vcard.getFirstEntity("PHOTO")).getData();
			fail("bad base64 accepted");
		}
		catch (MimeDirFormatException e)
		{
			// refused
		}
	}
}
