/*
 * Reads and writes the date of a vCard text property, converting the inherited text value with
 * DateTimeParser. getDate throws when the stored text does not parse.
 */
package org.dmfs.mimedir.vcard;

import java.text.ParseException;
import java.util.Date;

import org.dmfs.mimedir.ContentLine;
import org.dmfs.mimedir.exceptions.MimeDirFormatException;

/**
 * A vCard property with a date value (BDAY, ANNIVERSARY).
 */
public class DateEntity extends TextEntity
{

	public DateEntity(ContentLine contentLine)
	{
		super(contentLine);
	}


	public Date getDate() throws ParseException, MimeDirFormatException
	{
		return DateTimeParser.parseDate(getValue());
	}


	public void setDate(Date date)
	{
		setValue(DateTimeParser.formatDate(date));
	}
}
