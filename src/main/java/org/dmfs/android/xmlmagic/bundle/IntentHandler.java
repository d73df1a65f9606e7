package org.dmfs.android.xmlmagic.bundle;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.dmfs.k.a_2;
import org.dmfs.k.c_2;

/**
 * Handler that handles a {@link Intent}. It can accept child elements which will be set in the intent. Supported elements are:
 * <ul>
 * <li><code>&lt;xm:action&gt;</code>—The intent action, type: String</li>
 * <li><code>&lt;xm:package&gt;</code>—The package name, type: String</li>
 * <li><code>&lt;xm:class&gt;</code>—The fully qualified class name, type: String</li>
 * <li><code>&lt;xm:data&gt;</code>—The intent data, type: {@link Uri}, is usually provided by the {@link UriHandler}.</li>
 * <li><code>&lt;xm:extras&gt;</code>—The intent extras, type: {@link Bundle}, is usually provided by the {@link BundleHandler}.</li>
 * <li><code>&lt;xm:content-type&gt;</code>—The intent content-type, type: String</li>
 * <li><code>&lt;xm:category&gt;</code>—The intent category, type: String, use an element for each category you want to push to the intent.</li>
 * </ul>
 * 
 */
public final class IntentHandler extends ElementHandler
{
    /**
     * The class has no instance state, so one shared instance serves every intent element.
     */
    public final static IntentHandler  INSTANCE      = new IntentHandler();

    /**
     * The child override below compares these matchers with ==, so each constant must be the
     * instance used for matching.
     */
    private final static a_2  ACTION        = a_2.a(c_2.a("http://dmfs.org/ns/android-xml-magic", "action"), TextHandler.INSTANCE);
    private final static a_2  PACKAGE       = a_2.a(c_2.a("http://dmfs.org/ns/android-xml-magic", "package"), TextHandler.INSTANCE);
    private final static a_2  CLASS         = a_2.a(c_2.a("http://dmfs.org/ns/android-xml-magic", "class"), TextHandler.INSTANCE);
    private final static a_2  DATA          = a_2.a(c_2.a("http://dmfs.org/ns/android-xml-magic", "data"), UriHandler.INSTANCE);
    private final static a_2  EXTRAS        = a_2.a(c_2.a("http://dmfs.org/ns/android-xml-magic", "extras"), BundleHandler.INSTANCE);
    private final static a_2  CONTENT_TYPE  = a_2.a(c_2.a("http://dmfs.org/ns/android-xml-magic", "content-type"), TextHandler.INSTANCE);
    private final static a_2  CATEGORY      = a_2.a(c_2.a("http://dmfs.org/ns/android-xml-magic", "category"), TextHandler.INSTANCE);


    @Override
    public final Object a(Object data, a_2 matchedElement, Object value, org.dmfs.k.b.a context)
    {
        Intent intent = (Intent) data;
        // The start override always supplies an Intent. This branch only covers a null passed in
        // anyway.
        if (intent == null)
        {
            // create a new intent if necessary
            intent = new Intent();
        }

        if (matchedElement == ACTION)
        {
            intent.setAction((String) value);
        }
        else if (matchedElement == PACKAGE)
        {
            intent.setPackage((String) value);
        }
        else if (matchedElement == CLASS)
        {
            // This takes the package set by an earlier package element, so the package element
            // must come before the class element.
            intent.setClassName(intent.getPackage(), (String) value);
        }
        else if (matchedElement == DATA)
        {
            intent.setData((Uri) value);
        }
        else if (matchedElement == EXTRAS)
        {
            // Merges the bundle's entries into the extras. With several extras elements, later
            // keys replace earlier ones.
            intent.putExtras((Bundle) value);
        }
        else if (matchedElement == CONTENT_TYPE)
        {
            // Intent.setType clears any data URI, and setData clears the type. Whichever of the
            // data and content-type elements comes last wins.
            intent.setType((String) value);
        }
        else if (matchedElement == CATEGORY)
        {
            // Each category element adds one category. A repeated category is stored once.
            intent.addCategory((String) value);
        }

        return intent;
    }


    /**
     * Always returns a fresh Intent and ignores data, unlike BundleHandler, which reuses its
     * object.
     */
    @Override
    public final Object a(a_2 matchedElement, Object data, org.dmfs.k.b.a context)
    {
        return new Intent();
    }


    /**
     * Each attribute in this namespace whose name maps to an IntentFlag sets or clears that flag.
     * Other attributes leave the intent unchanged.
     */
    @Override
    public final Object a(a_2 matchedElement, Object data, c_2 name, String value, org.dmfs.k.b.a context)
    {
        Intent intent = (Intent) data;

        // only process attributes from our own namespace
        if ("http://dmfs.org/ns/android-xml-magic".equals(name.a))
        {
            // set intent flags using the attribute name
            IntentFlag flag = IntentFlag.fromName(name.b);
            if (flag != null)
            {
                // set the flag
                if (Boolean.parseBoolean(value))
                {
                    intent.setFlags(intent.getFlags() | flag.getValue());
                }
                // otherwise clear it
                else
                {
                    // Clears only this flag's bits. For example, flags 0x3 with flag 0x1 become
                    // 0x2.
                    intent.setFlags(~flag.getValue() & intent.getFlags());
                }

            }
        }

        return intent;
    }
}
