/*
 * Builds a Response from the children of a DAV response element while it is parsed, and writes a
 * Response back out as child elements. Both directions use the Property constants of
 * PropertyNames.
 */
package org.dmfs.dav.multistatus;

import java.io.IOException;
import java.net.URI;
import java.util.Iterator;

import org.dmfs.xml.Property;
import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.types.AbstractValueType;
import org.dmfs.xml.writer.ElementWriter;
import org.dmfs.xml.writer.WriteContext;
import org.dmfs.xml.writer.WriteException;


/**
 * A parser and writer for a &lt;response&gt; element.
 */
final class ResponseHandler extends AbstractValueType
{

	@Override
	public Object startValue(Property property, Object oldValue, ParseContext context)
	{
		// A Response from an earlier element is recycled and reused; a new one is made only when
		// there is none.
		Response response = (Response) oldValue;
		if (response != null)
		{
			response.recycle();
		}
		else
		{
			response = new Response();
		}
		return response;
	}


	@Override
	public Object addChildValue(Object oldValue, Property property, Object value, ParseContext context)
	{
		Response response = (Response) oldValue;
		// Children are matched by identity, so they must be the PropertyNames instances, and any
		// other child is ignored. A propstat with status 207 passes the test (207 / 100 == 2),
		// while one with 404 does not.
		if (property == PropertyNames.href)
		{
			response.hrefs.add((URI) value);
		}
		else if (property == PropertyNames.propstat && ((PropStat) value).getStatus() / 100 == 2)
		{
			// a property the server answered with another status (e.g. 404) counts as absent
			response.addPropStat((PropStat) value);
		}
		else if (property == PropertyNames.status)
		{
			response.status = ((Integer) value).intValue();
		}
		else if (property == PropertyNames.error)
		{
			response.error = (ReusableHandlerValue) value;
		}
		else if (property == PropertyNames.description)
		{
			response.description = value.toString();
		}
		return response;
	}


	@Override
	public void writeValue(Property property, Object value, ElementWriter writer, WriteContext context) throws IOException, WriteException
	{
		Response response = (Response) value;
		for (Object href : response.hrefs)
		{
			writer.writeChild(PropertyNames.href, href, context);
		}
		// -1 marks a status that was never set, so no status element is written for it.
		if (response.status != -1)
		{
			writer.writeChild(PropertyNames.status, Integer.valueOf(response.status), context);
		}
		// Writes one propstat element per map value, in the map's iteration order.
		if (response.propstatsByStatus != null)
		{
			for (Iterator iter = response.propstatsByStatus.values().iterator(); iter.hasNext();)
			{
				writer.writeChild(PropertyNames.propstat, iter.next(), context);
			}
		}
		if (response.error != null)
		{
			writer.writeChild(PropertyNames.error, response.error, context);
		}
		if (response.description != null)
		{
			writer.writeChild(PropertyNames.description, response.description, context);
		}
	}
}
