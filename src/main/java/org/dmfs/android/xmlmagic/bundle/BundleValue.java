package org.dmfs.android.xmlmagic.bundle;

/**
 * A data structure that holds a bundle value and it's key.
 * 
 */
final class BundleValue
{
    /**
     * Set from the key attribute. BundleValueHandler rejects a null key.
     */
    String key;
    Object value;
}
