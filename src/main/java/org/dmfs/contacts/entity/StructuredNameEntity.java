package org.dmfs.contacts.entity;

import android.content.ContentProviderOperation.Builder;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.text.TextUtils;

import java.io.IOException;

import org.dmfs.contacts.ContactEditor;
import org.dmfs.dav.exception.DavAuthException;
import org.dmfs.dav.exception.DavException;
import org.dmfs.sync.SyncException;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.entities.contacts.StructuredNameData;
import org.dmfs.util.VCardException;
import org.dmfs.mimedir.exceptions.MimeDirException;
import org.dmfs.mimedir.exceptions.MimeDirParseException;

/**
 * Structured name of a contact. The constant sync key allows only one per contact, so any two
 * names match and their content is compared field by field.
 */
public class StructuredNameEntity extends ContactEntity implements StructuredNameData
{
    private String givenName;
    private String familyName;
    private String middleName;
    private String suffix;
    private String prefix;


    public StructuredNameEntity(Cursor contact) throws IOException
    {
        super();

        if (!StructuredName.CONTENT_ITEM_TYPE.equals(contact.getString(contact.getColumnIndexOrThrow(CommonDataKinds.StructuredName.MIMETYPE))))
        {
            throw new IOException("can not load contact");
        }

        id = contact.getLong(contact.getColumnIndex(BaseColumns._ID));
        givenName = contact.getString(contact.getColumnIndex(CommonDataKinds.StructuredName.GIVEN_NAME));
        familyName = contact.getString(contact.getColumnIndex(CommonDataKinds.StructuredName.FAMILY_NAME));
        middleName = contact.getString(contact.getColumnIndex(CommonDataKinds.StructuredName.MIDDLE_NAME));
        suffix = contact.getString(contact.getColumnIndex(CommonDataKinds.StructuredName.SUFFIX));
        prefix = contact.getString(contact.getColumnIndex(CommonDataKinds.StructuredName.PREFIX));
    }


    public StructuredNameEntity(SyncEntity entity) throws IOException, DavAuthException, DavException, SyncException, VCardException, MimeDirParseException,
            MimeDirException
    {
        super(entity);
    }


    @Override
    protected final boolean accepts(SyncEntity entity)
    {
        return StructuredNameData.class.isInstance(entity);
    }


    /**
     * Unlike the other entities this ignores modified: every call registers an operation and
     * returns true.
     */
    @Override
    public final boolean writeTo(ContactEditor editor) throws IOException
    {
        Builder builder;
        if (deleted)
        {
            // Delete blanks every name part instead of removing the row.
            builder = editor.getBuilderWithId(id, "StructuredName");
            builder.withValue(CommonDataKinds.StructuredName.GIVEN_NAME, "");
            builder.withValue(CommonDataKinds.StructuredName.FAMILY_NAME, "");
            builder.withValue(CommonDataKinds.StructuredName.MIDDLE_NAME, "");
            builder.withValue(CommonDataKinds.StructuredName.PREFIX, "");
            builder.withValue(CommonDataKinds.StructuredName.SUFFIX, "");
            editor.registerBuilder(builder);
            deleted = false;
            modified = false;
        }
        else
        {
            // -1 inserts a new row; -2 cannot be updated and aborts the write.
            if (id == -1L)
            {
                builder = editor.getBuilder("StructuredName");
            }
            else if (id == -2L)
            {
                throw new IOException("can not update new entry");
            }
            else
            {
                builder = editor.getBuilderWithId(id, "StructuredName");
            }

            builder.withValue(CommonDataKinds.StructuredName.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            builder.withValue(CommonDataKinds.StructuredName.GIVEN_NAME, givenName);
            builder.withValue(CommonDataKinds.StructuredName.FAMILY_NAME, familyName);
            builder.withValue(CommonDataKinds.StructuredName.MIDDLE_NAME, middleName);
            builder.withValue(CommonDataKinds.StructuredName.PREFIX, prefix);
            builder.withValue(CommonDataKinds.StructuredName.SUFFIX, suffix);

            editor.registerBuilder(builder);
            modified = false;
        }
        return true;
    }


    @Override
    public final String getSyncType()
    {
        return "org.dmfs.sync.entities.SyncStructuredName";
    }


    @Override
    public final boolean isSameKind(SyncEntity entity)
    {
        // Uses the same literal as getSyncKey; both must change together.
        return StructuredNameData.class.isInstance(entity) && "org.dmfs.sync.entities.SyncStructuredName".equals(entity.getSyncType());
    }


    @Override
    public final boolean isSameValue(SyncEntity entity)
    {
        // TextUtils.equals treats null and "" as different, so a name blanked by a delete does not
        // match one whose parts are null.
        return isSameKind(entity) && TextUtils.equals(givenName, ((StructuredNameData) entity).getGivenName())
                && TextUtils.equals(familyName, ((StructuredNameData) entity).getFamilyName())
                && TextUtils.equals(middleName, ((StructuredNameData) entity).getMiddleName())
                && TextUtils.equals(suffix, ((StructuredNameData) entity).getSuffix())
                && TextUtils.equals(prefix, ((StructuredNameData) entity).getPrefix());
    }


    @Override
    public final String getGivenName()
    {
        return givenName;
    }


    @Override
    public final String getFamilyName()
    {
        return familyName;
    }


    @Override
    public final String getMiddleName()
    {
        return middleName;
    }


    @Override
    public final String getSuffix()
    {
        return suffix;
    }


    @Override
    public final String getPrefix()
    {
        return prefix;
    }


    @Override
    public final void copyFrom(SyncEntity entity)
    {
        givenName = ((StructuredNameData) entity).getGivenName();
        familyName = ((StructuredNameData) entity).getFamilyName();
        middleName = ((StructuredNameData) entity).getMiddleName();
        suffix = ((StructuredNameData) entity).getSuffix();
        prefix = ((StructuredNameData) entity).getPrefix();

        modified = true;
    }
}
