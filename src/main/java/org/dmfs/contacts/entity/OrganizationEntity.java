package org.dmfs.contacts.entity;

import android.content.ContentProviderOperation.Builder;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.contacts.ContactEditor;
import org.dmfs.dav.exception.DavAuthException;
import org.dmfs.dav.exception.DavException;
import org.dmfs.sync.SyncException;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.SyncRole;
import org.dmfs.util.VCardException;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.exceptions.MimeDirParseException;

/**
 * Organization row reduced to its job description, which is both key and content.
 */
public class OrganizationEntity extends ContactEntity implements SyncRole
{
    private String role;


    public OrganizationEntity(Cursor contact) throws IOException
    {
        super();

        if (!Organization.CONTENT_ITEM_TYPE.equals(contact.getString(contact.getColumnIndexOrThrow(CommonDataKinds.Organization.MIMETYPE))))
            throw new IOException("can not load contact");

        id = contact.getLong(contact.getColumnIndex(BaseColumns._ID));
        role = contact.getString(contact.getColumnIndex(CommonDataKinds.Organization.JOB_DESCRIPTION));
        // Rows without a job description yield no entity, so only rows carrying a role take part
        // in sync.
        if (TextUtils.isEmpty(role))
            throw new IOException("no role");
    }


    public OrganizationEntity(SyncEntity entity) throws IOException, DavAuthException, DavException, SyncException, VCardException, MimeDirParseException,
            MimeDirException
    {
        super(entity);
    }


    @Override
    protected final boolean accepts(SyncEntity entity)
    {
        return (entity instanceof SyncRole);
    }


    @Override
    public final boolean writeTo(ContactEditor editor) throws IOException
    {
        if (modified || deleted)
        {
            Builder builder;
            // Delete blanks the job description instead of removing the row, so the other
            // organization columns on it are kept.
            if (deleted)
            {
                builder = editor.getBuilderWithId(id, CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
                builder.withValue(CommonDataKinds.Organization.JOB_DESCRIPTION, "");
                editor.registerBuilder(builder);
                deleted = false;
                modified = false;
            }
            else
            {
                // -1 gets a builder for a new row; -2 cannot be updated and aborts the write.
                if (id == -1L)
                    builder = editor.getBuilder(CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
                else if (id == -2L)
                    throw new IOException("can not update new entry");
                else
                    builder = editor.getBuilderWithId(id, CommonDataKinds.Organization.CONTENT_ITEM_TYPE);

                builder.withValue(CommonDataKinds.Organization.MIMETYPE, CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
                builder.withValue(CommonDataKinds.Organization.JOB_DESCRIPTION, role);

                editor.registerBuilder(builder);
                modified = false;
            }
            return true;
        }
        else
            return false;
    }


    @Override
    public final String getSyncType()
    {
        return "org.dmfs.sync.entities.contacts.SyncOrganization:" + role;
    }


    @Override
    public final boolean isSameKind(SyncEntity entity)
    {
        return (entity instanceof SyncRole) && getSyncType().equals(entity.getSyncType());
    }


    @Override
    public final boolean isSameValue(SyncEntity entity)
    {
        // Role is the only field and is already part of the sync key, so equal keys mean equal
        // content.
        return isSameKind(entity);
    }


    @Override
    public final String getRole()
    {
        return role;
    }


    @Override
    public final void copyFrom(SyncEntity entity)
    {
        role = ((SyncRole) entity).getRole();

        modified = true;
    }
}
