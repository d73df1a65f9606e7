package org.dmfs.mimedir;

import java.io.IOException;

/**
 * Generic entity wrapping one ContentLine, also used for unknown entities. Profile creates
 * subclasses reflectively, so they need a public constructor taking a ContentLine.
 */
public class MimeDirEntity {

    protected final ContentLine mContentLine;

    public MimeDirEntity(ContentLine contentLine) {
        mContentLine = contentLine;
    }

    /**
     * Return the entity name.
     *
     * @return The entity name.
     */
    public String getPropertyName() {
        return this.mContentLine.getName();
    }

    /**
     * Return the entity name, as the vCard entity classes call it.
     *
     * @return The entity name.
     */
    public String getName() {
        return getPropertyName();
    }

    /**
     * Returns the groupname for this entity.
     *
     * @return The group name of the content line.
     */
    public String getGroupName() {
        return this.mContentLine.getGroup();
    }

    @Override
    public String toString() {
        return this.mContentLine.toString();
    }

    public void write(FoldingLineWriter writer) throws IOException {
        mContentLine.write(writer);
    }


}
