package org.dmfs.mimedir.vcard;

import android.util.Base64;

import org.dmfs.mimedir.ContentLine;
import org.dmfs.mimedir.MimeDir;
import org.dmfs.mimedir.exceptions.InvalidParameterException;
import org.dmfs.mimedir.exceptions.MimeDirFormatException;
import org.dmfs.utils.InvalidEncodingException;

/**
 * A PHOTO property: inline data (ENCODING=b, BASE64 or a <code>data:</code> URI) or the URL of the image.
 */
public class PhotoEntity extends TextEntity
{

	public PhotoEntity(ContentLine contentLine)
	{
		super(contentLine);
	}


	/**
	 * Returns the image bytes or <code>null</code> if the photo is given by URL.
	 */
	public byte[] getData() throws MimeDirFormatException
	{
		String value = mContentLine.getEncodedValue();
		try
		{
			if (mContentLine.hasParameter(MimeDir.PARAM_ENCODING))
			{
				return mContentLine.getByteArrayValue();
			}
			if (value.startsWith("data:") && value.indexOf(',') > 0)
			{
				// data:[<mediatype>][;base64],<data>
				String data = value.substring(value.indexOf(',') + 1);
				return value.substring(0, value.indexOf(',')).endsWith(";base64") ? Base64.decode(data, Base64.DEFAULT) : data.getBytes();
			}
			return null;
		}
		catch (InvalidEncodingException e)
		{
			throw new MimeDirFormatException(e.getMessage());
		}
		catch (IllegalArgumentException e)
		{
			// not valid Base64
			throw new MimeDirFormatException(e.getMessage());
		}
	}


	/**
	 * Returns the URL of the image or <code>null</code> if the data is inline.
	 */
	public String getUrl()
	{
		String value = mContentLine.getEncodedValue();
		return mContentLine.hasParameter(MimeDir.PARAM_ENCODING) || value.startsWith("data:") ? null : value;
	}


	public void setData(byte[] data)
	{
		mContentLine.setByteArrayValue(data);
	}


	public void setUrl(String url)
	{
		try
		{
			mContentLine.replaceParameter(MimeDir.PARAM_VALUE, MimeDir.VALUE_URI);
		}
		catch (InvalidParameterException e)
		{
			// only ENCODING is protected
			throw new IllegalStateException(e);
		}
		mContentLine.setTextValue(url);
	}
}
