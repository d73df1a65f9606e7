package org.dmfs.contacts.entity;

import android.content.ContentProviderOperation.Builder;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.contacts.ContactEditor;
import org.dmfs.dav.exception.DavAuthException;
import org.dmfs.dav.exception.DavException;
import org.dmfs.sync.SyncException;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncRelatedName;
import org.dmfs.util.VCardException;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.exceptions.MimeDirParseException;

/**
 * Relation row matched by related name, with type and label as its content.
 */
public class RelationEntity extends ContactEntity implements SyncRelatedName
{
    private String relatedName;
    private int type;
    private String label;


    public RelationEntity(Cursor contact) throws IOException
    {
        super();

        if (!Relation.CONTENT_ITEM_TYPE.equals(contact.getString(contact.getColumnIndexOrThrow(Relation.MIMETYPE))))
        {
            throw new IOException("can not load contact");
        }

        id = contact.getLong(contact.getColumnIndex(Relation._ID));
        relatedName = contact.getString(contact.getColumnIndex(Relation.NAME));
        type = contact.getInt(contact.getColumnIndex(Relation.TYPE));
        // Im.TYPE_CUSTOM has the same value as Relation.TYPE_CUSTOM, as both come from BaseTypes.
        // A label is kept only for the custom type and is null otherwise.
        if (type == Im.TYPE_CUSTOM)
        {
            label = contact.getString(contact.getColumnIndex(Relation.LABEL));
        }
        else
        {
            label = null;
        }
    }


    public RelationEntity(SyncEntity entity) throws IOException, DavAuthException, DavException, SyncException, VCardException, MimeDirParseException,
            MimeDirException
    {
        super(entity);
    }


    @Override
    protected final boolean accepts(SyncEntity entity)
    {
        return (entity instanceof SyncRelatedName);
    }


    @Override
    public final boolean writeTo(ContactEditor editor) throws IOException
    {
        // With relation sync off nothing is written, and modified and deleted stay set, so the
        // change remains pending.
        if (!SyncAdapter.syncRelations)
        {
            return false;
        }

        if (modified || deleted)
        {
            Builder builder;

            if (deleted)
            {
                editor.deleteDataRow(id);
                deleted = false;
                modified = false;
            }
            else
            {
                // -1 inserts a new row; -2 cannot be updated and aborts the write.
                if (id == -1L)
                {
                    builder = editor.newDataInsert();
                }
                else if (id == -2L)
                {
                    throw new IOException("can not update new entry");
                }
                else
                {
                    builder = editor.newDataUpdate(id);
                }

                builder.withValue(CommonDataKinds.Relation.MIMETYPE, Relation.CONTENT_ITEM_TYPE);
                builder.withValue(CommonDataKinds.Relation.NAME, relatedName);
                builder.withValue(CommonDataKinds.Relation.TYPE, type);
                builder.withValue(CommonDataKinds.Relation.LABEL, label);

                editor.registerBuilder(builder);
                modified = false;
            }
            return true;
        }
        else
        {
            return false;
        }
    }


    @Override
    public final String getSyncType()
    {
        // Relations with the same name are the same entity, and a changed type or label counts as
        // a content change rather than a new entity.
        return "org.dmfs.sync.entities.contacts.SyncRelatedName:" + relatedName;
    }


    @Override
    public final boolean isSameKind(SyncEntity entity)
    {
        return entity instanceof SyncRelatedName && getSyncType().equals(entity.getSyncType());
    }


    @Override
    public final boolean isSameValue(SyncEntity entity)
    {
        return isSameKind(entity) && type == ((SyncRelatedName) entity).getTypeCode() && TextUtils.equals(label, ((SyncRelatedName) entity).getCustomType());
    }


    @Override
    public final String getName()
    {
        return relatedName;
    }


    @Override
    public final int getTypeCode()
    {
        return type;
    }


    @Override
    public final String getCustomType()
    {
        return label;
    }


    @Override
    public final void copyFrom(SyncEntity entity)
    {
        relatedName = ((SyncRelatedName) entity).getName();
        type = ((SyncRelatedName) entity).getTypeCode();
        label = ((SyncRelatedName) entity).getCustomType();

        modified = true;
    }
}
