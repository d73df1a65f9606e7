package org.dmfs.dav.methods;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.CloneUtils;
import org.dmfs.xml.XmlException;
import org.dmfs.xml.XmlWriteException;

/**
 * Base class for DAV Methods that can have an HTTP body.
 */
public abstract class DavRequest extends HttpRequestBase implements HttpEntityEnclosingRequest
{
	/**
	 * Last entity given to setEntity or built by createEntity; getEntity overwrites it.
	 */
	protected HttpEntity entity;
	/**
	 * 0 until handleResponse has run.
	 */
	protected int statusCode;


	/**
	 * Initialize with HTTP URL.
	 *
	 * @param url
	 *            The URL of the resource
	 */
	public DavRequest(String url)
	{
		// URI.create throws IllegalArgumentException for a malformed url.
		setURI(URI.create(url));
	}


	/**
	 * Initialize with URI, the URI must not be null.
	 *
	 * @param uri
	 *            The URI of the resource
	 */
	public DavRequest(URI uri)
	{
		setURI(uri);
	}


	/** {@inheritDoc} */
	public boolean expectContinue()
	{
		// Never asks for 100-continue, so the body goes out right after the headers.
		return false;
	}


	/**
	 * Return the status code of the response.
	 *
	 * @return status code for the Request
	 */
	public int getStatusCode()
	{
		return statusCode;
	}


	/** {@inheritDoc} */
	public void setEntity(HttpEntity entity)
	{
		this.entity = entity;
	}


	/** {@inheritDoc} */
	public HttpEntity getEntity()
	{
		// The body is rebuilt by createEntity on every call and cached in entity. If it returns
		// null, the entity from setEntity or an earlier call is returned instead. If it throws,
		// the error is rethrown as an IllegalStateException.
		HttpEntity ent = null;
		try
		{
			ent = createEntity();
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException("could not create request body", e);
		}
		catch (IOException e)
		{
			throw new IllegalStateException("could not create request body", e);
		}
		catch (XmlException e)
		{
			throw new IllegalStateException("could not create request body", e);
		}
		if (ent != null)
		{
			entity = ent;
		}
		return entity;
	}


	@Override
	public Object clone() throws CloneNotSupportedException
	{
		DavRequest clone = (DavRequest) super.clone();

		if (entity != null)
		{
			// The entity is copied so the clone and the original do not share one entity object.
			clone.entity = (HttpEntity) CloneUtils.clone(entity);
		}

		return clone;
	}


	/**
	 * Create or return the Body of the request
	 *
	 * @return {@link HttpEntity} of the request
	 * @throws IOException
	 * @throws XmlException
	 * @throws XmlWriteException
	 */
	protected abstract HttpEntity createEntity() throws IOException, XmlException, XmlWriteException;


	/**
	 * Handle response of the request.
	 *
	 * @param response
	 *            The response for the request
	 * @return true if everything went alright
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public abstract boolean handleResponse(HttpResponse response) throws ClientProtocolException, IOException;


	/**
	 * @return true if this is a modifying request
	 */
	public abstract boolean hasRequestBody();


	/**
	 * @return true if this is a modifying request, which is refused while the client is read-only
	 */
	public final boolean isWriteRequest()
	{
		return hasRequestBody();
	}

}
