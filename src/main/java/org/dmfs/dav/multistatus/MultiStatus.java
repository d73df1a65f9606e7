package org.dmfs.dav.multistatus;

import java.net.URI;
import java.util.Iterator;
import java.util.List;

import org.dmfs.xml.parser.Reusable;
import org.dmfs.xml.types.ValueFactory;

/**
 * A representation of a WebDAV multi-status response.
 * 
 * 
 */
public final class MultiStatus implements Reusable
{
    /**
     * The {@link ValueFactory} to build {@link MultiStatus}.
     */
    public final static ValueFactory factory = new MultiStatusHandler();

    /**
     * The {@link List} of {@link Response} objects in this multi-status
     */
    List responses;

    /**
     * The description of this multi-status.
     */
    String description;

    /**
     * The href of this multi-status, if any.
     */
    String href;


    /**
     * Resolve all relative hrefs against the given URI.
     * 
     * @param baseUri
     *            The URI to resolve relative hrefs against.
     */
    public void resolveHrefs(URI baseUri)
    {
        // With no responses, nothing is done. The href field is a String and is never resolved
        // here.
        if (responses != null)
        {
            for (Iterator iter = responses.iterator(); iter.hasNext();)
            {
                ((Response) iter.next()).resolveHrefs(baseUri);
            }
        }
    }


    @Override
    public void recycle()
    {
        if (responses != null)
        {
            // The list is cleared in place so it can be kept for the next parse. The responses in
            // it are not recycled here.
            responses.clear();
        }
        description = null;
        href = null;
    }
}
