package org.dmfs.dav.sets;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.dmfs.xml.Property;
import org.dmfs.xml.parser.ParseContext;
import org.dmfs.xml.types.AbstractValueType;
import org.dmfs.xml.writer.ElementWriter;
import org.dmfs.xml.writer.WriteContext;
import org.dmfs.xml.writer.WriteException;

/**
 * A {@link AbstractObjectBuilder} that can merge sets
 */
public final class SetMerger extends AbstractValueType
{
    /**
     * Values are merged only when update is called with this exact descriptor instance, since keys
     * are compared by identity.
     */
    private final Property key;
    private final int initialCapacity;


    public SetMerger(Property pKey)
    {
        // Uses a default initial set capacity of 16.
        this(pKey, 16);
    }


    /**
     * Creates a new sets merger that combines sets stored with the given key.
     * 
     * @param pKey
     *            The key used to store the set.
     * @param pInitialCapacity
     *            The initial capacity to use for the {@link Set}.
     */
    private SetMerger(Property pKey, int pInitialCapacity)
    {
        key = pKey;
        initialCapacity = pInitialCapacity;
    }


    /**
     * A set passed in is cleared and reused, so values from an earlier parse never mix into this
     * one. Without one, a new set is created.
     */
    @Override
    public final Object startValue(Property pKey, Object pCurrentValue, ParseContext pData)
    {
        Set set = (Set) pCurrentValue;
        if (set != null)
        {
            set.clear();
        }
        else
        {
            set = new HashSet(initialCapacity);
        }
        return set;
    }


    @SuppressWarnings("unchecked")
    @Override
    public final Object addChildValue(Object pCurrentValue, Property pKey, Object pValue, ParseContext pData)
    {
        Set set = (Set) pCurrentValue;
        // The set must already exist, as returned by startValue. Values under any other key, and null
        // values, are ignored and leave the set unchanged.
        if (pKey == key && pValue != null)
        {
            // merge the values
            set.addAll((Collection) pValue);
            // The child set is handed back to the context once its elements have been copied, so
            // it must not be used after this line.
            pData.recycle(pKey, pValue);
        }

        return set;
    }


    @SuppressWarnings("unchecked")
    @Override
    public final void writeValue(Property pKey, Object pValue, ElementWriter pWriter, WriteContext pData) throws IOException,
        WriteException
    {
        Set set = (Set) pValue;
        if (set != null)
        {
            // provide each value of the set with the key
            Set tmpSet = new HashSet(1);
            // Every element is written as its own child element under key, wrapped in a
            // one-element set. The one temporary set is cleared and refilled for each element.
            for (Object value : set)
            {
                tmpSet.clear();
                tmpSet.add(value);
                pWriter.writeChild(key, tmpSet, pData);
            }
        }
    }
}
