/*
 * Builds an Android Bundle from parsed XML children. The method taking matcher, data and context
 * supplies the Bundle to fill, reusing the one passed in or creating one. The method taking data,
 * matcher, value and context then gets each child value. When that value is a BundleValue, it
 * stores the value under its key with the Bundle put method that fits the value's runtime type.
 * BUNDLE_VALUE ties bundle-value elements in the android-xml-magic namespace to
 * BundleValueHandler, which yields the key/value holders this class takes in.
 */
package org.dmfs.android.xmlmagic.bundle;

import android.os.Bundle;
import android.os.Parcelable;

import org.dmfs.k.a.a_2;
import org.dmfs.k.c_2;

/**
 * Handler that builds a {@link Bundle}. It accepts {@link BundleValue} sub-elements which will be set in the bundle.
 */
public final class BundleHandler extends a_2
{
    /**
     * The class holds no instance fields, so this one shared instance can serve every use.
     */
    public final static BundleHandler INSTANCE = new BundleHandler();

    /**
     * Matcher to match a {@link BundleValue} element.
     */
    public final static org.dmfs.k.a_2  BUNDLE_VALUE = org.dmfs.k.a_2.a(c_2.a("http://dmfs.org/ns/android-xml-magic", "bundle-value"), new BundleValueHandler());


    /**
     * Children that are not BundleValue leave the bundle unchanged. A BundleValue whose value fits
     * none of the listed types, such as a Long, adds no entry.
     */
    @Override
    public final Object a(Object data, org.dmfs.k.a_2 matcher, Object value, org.dmfs.k.b.a context)
    {
        Bundle bundle = (Bundle) data;

        if (value instanceof BundleValue)
        {
            BundleValue bundleValue = (BundleValue) value;

            if (bundleValue.value instanceof String)
            {
                bundle.putString(bundleValue.key, (String) bundleValue.value);
            }

            if (bundleValue.value instanceof CharSequence)
            {
                bundle.putCharSequence(bundleValue.key, (CharSequence) bundleValue.value);
            }
            else if (bundleValue.value instanceof Integer)
            {
                bundle.putInt(bundleValue.key, (Integer) bundleValue.value);
            }
            else if (bundleValue.value instanceof Boolean)
            {
                bundle.putBoolean(bundleValue.key, (Boolean) bundleValue.value);
            }
            else if (bundleValue.value instanceof Bundle)
            {
                // Bundle is tested before Parcelable because a Bundle is itself Parcelable. With
                // the order reversed, nested bundles would be stored through putParcelable.
                bundle.putBundle(bundleValue.key, (Bundle) bundleValue.value);
            }
            else if (bundleValue.value instanceof Parcelable)
            {
                bundle.putParcelable(bundleValue.key, (Parcelable) bundleValue.value);
            }
            else if (bundleValue.value instanceof String[])
            {
                bundle.putStringArray(bundleValue.key, (String[]) bundleValue.value);
            }
            if (bundleValue.value instanceof CharSequence[])
            {
                bundle.putCharSequenceArray(bundleValue.key, (CharSequence[]) bundleValue.value);
            }
            else if (bundleValue.value instanceof int[])
            {
                bundle.putIntArray(bundleValue.key, (int[]) bundleValue.value);
            }
            else if (bundleValue.value instanceof boolean[])
            {
                bundle.putBooleanArray(bundleValue.key, (boolean[]) bundleValue.value);
            }
            else if (bundleValue.value instanceof Parcelable[])
            {
                bundle.putParcelableArray(bundleValue.key, (Parcelable[]) bundleValue.value);
            }

            // Only reached for BundleValue children, so other child values are not passed on here.
            context.a(matcher, value);
        }
        return bundle;
    }


    /**
     * Clearing a reused Bundle keeps entries from an earlier element out of this one. Null data
     * gets a new empty Bundle.
     */
    @Override
    public final Object a(org.dmfs.k.a_2 matcher, Object data, org.dmfs.k.b.a context)
    {
        // use the given object if possible, otherwise create a new one.
        Bundle bundle = (Bundle) data;


        if (bundle != null)
        {
            // reset the bundle
            bundle.clear();
        }
        else
        {
            bundle = new Bundle();
        }

        return bundle;
    }
}
