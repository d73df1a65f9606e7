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
import org.dmfs.xmlserializer.InvalidStateException;
import org.dmfs.xmlserializer.InvalidValueException;

/**
 * Base class for DAV Methods that can have an HTTP body.
 */
public abstract class DavRequestBase extends HttpRequestBase implements HttpEntityEnclosingRequest
{
	/**
	 * Last entity given to setEntity or built by makeEntity; getEntity overwrites it.
	 */
	protected HttpEntity mEntity;
	/**
	 * 0 until handleResponse has run.
	 */
	protected int mStatus;


	/**
	 * Initialize with HTTP URL.
	 *
	 * @param url
	 *            The URL of the resource
	 */
	public DavRequestBase(String url)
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
	public DavRequestBase(URI uri)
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
	public int getStatus()
	{
		return mStatus;
	}


	/** {@inheritDoc} */
	public void setEntity(HttpEntity entity)
	{
		mEntity = entity;
	}


	/** {@inheritDoc} */
	public HttpEntity getEntity()
	{
		// The body is rebuilt by makeEntity on every call and cached in mEntity. If it throws or
		// returns null, the entity from setEntity or an earlier call is returned instead, and
		// errors are not rethrown.
		HttpEntity ent = null;
		try
		{
			ent = makeEntity();
		}
		catch (UnsupportedEncodingException e)
		{
		}
		catch (InvalidStateException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (InvalidValueException e)
		{
			e.printStackTrace();
		}
		if (ent != null)
		{
			mEntity = ent;
		}
		return mEntity;
	}


	@Override
	public Object clone() throws CloneNotSupportedException
	{
		DavRequestBase clone = (DavRequestBase) super.clone();

		if (mEntity != null)
		{
			// The entity is copied so the clone and the original do not share one entity object.
			clone.mEntity = (HttpEntity) CloneUtils.clone(mEntity);
		}

		return clone;
	}


	/**
	 * Create or return the Body of the request
	 *
	 * @return {@link HttpEntity} of the request
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 * @throws InvalidValueException
	 * @throws InvalidStateException
	 */
	protected abstract HttpEntity makeEntity() throws UnsupportedEncodingException, InvalidStateException, IOException, InvalidValueException;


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
	 * @return true if this was a modifying request
	 */
	public abstract boolean isModifyingRequest();

}
