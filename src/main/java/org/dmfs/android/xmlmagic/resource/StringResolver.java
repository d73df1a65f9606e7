package org.dmfs.android.xmlmagic.resource;

/**
 * Interface that allows to resolve a string by it's id.
 * 
 */
public interface StringResolver
{
    /**
     * Returns a CharSequence, so the result may carry styling and is not limited to a plain
     * String.
     */
    CharSequence resolve(String id);
}
