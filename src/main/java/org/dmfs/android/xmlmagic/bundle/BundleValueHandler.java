/*
 * Collects one key and value for a bundle-value element into a BundleValue holder, which
 * BundleHandler later puts into its Bundle. The method taking matchedElement, data and context
 * resets or creates the holder. The other methods cast data to BundleValue and use it directly, so
 * that holder must be in place first. The KEY attribute sets the key, and either element text or
 * one child value fills the value. The method taking only data and context rejects a holder that
 * has no key.
 */
package org.dmfs.android.xmlmagic.bundle;

import org.dmfs.android.xmlmagic.AttributeNames;
import org.dmfs.k.a_2;
import org.dmfs.k.c_2;

/**
 * An {@link ElementHandler} that handles data for a bundle value. A value is defined by a key—an attribute, and it's value—the element text or a child element.
 * 
 * @see BundleHandler
 * 
 */
final class BundleValueHandler extends ElementHandler
{
    @Override
    public final Object a(Object data, String value, org.dmfs.k.b.a context)
    {
        BundleValue bundleValue = (BundleValue) data;

        // Text and child values share the one value slot. A second child, or text together with a
        // child, fails here.
        if (bundleValue.value != null)
        {
            throw new IllegalStateException("'bundle-value' can not have more than one child element");
        }

        bundleValue.value = a(value, context);
        return bundleValue;
    }


    @Override
    public final Object a(Object data, a_2 matcher, Object value, org.dmfs.k.b.a context)
    {
        BundleValue bundleValue = (BundleValue) data;

        if (bundleValue.value != null)
        {
            throw new IllegalStateException("'bundle-value' can not have more than one child element");
        }

        bundleValue.value = value;

        return bundleValue;
    }


    @Override
    public final Object a(Object data, org.dmfs.k.b.a context)
    {
        BundleValue bundleValue = (BundleValue) data;

        // An element without the key attribute is rejected even when it has a value.
        if (bundleValue.key == null)
        {
            throw new IllegalArgumentException("'bundle-value' must have a key");
        }

        return bundleValue;
    }


    @Override
    public final Object a(a_2 matchedElement, Object data, org.dmfs.k.b.a context)
    {
        // reuse the given BundleValue if possible, otherwise create a new one
        BundleValue bundleValue = (BundleValue) data;

        // Both fields are cleared so a reused holder carries nothing from an earlier element. A
        // leftover value would trip the single-value check.
        if (bundleValue != null)
        {
            bundleValue.key = null;
            bundleValue.value = null;
        }
        else
        {
            bundleValue = new BundleValue();
        }
        return bundleValue;
    }


    @Override
    public final Object a(a_2 matchedElement, Object data, c_2 name, String value, org.dmfs.k.b.a context)
    {
        BundleValue bundleValue = (BundleValue) data;

        // The name is compared by identity, so only the AttributeNames.KEY instance sets the key.
        // Other attributes are ignored.
        if (name == AttributeNames.KEY)
        {
            bundleValue.key = value;
        }

        return bundleValue;
    }
}
