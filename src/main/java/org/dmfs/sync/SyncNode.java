package org.dmfs.sync;

import java.util.List;

/**
 * A node of a sync tree that has an identity and an entity tag of its own, e.g. an address book or a contact.
 */
public interface SyncNode
{
	/**
	 * Returns the id of this node, unique to its side.
	 */
	public String getKey();


	/**
	 * Returns the current entity tag of this node or <code>null</code>.
	 */
	public String getEtagValue();


	/**
	 * Preloads the given {@link org.dmfs.sync.entities.SyncEntity SyncEntities} of this node in one go.
	 */
	public void setItems(List list);


	/**
	 * Stores the entity tag of the node with the given id on the other side. A node that changes the stored tag is written on the next commit.
	 */
	public void setSourceAndEtag(String sourceId, String etag);
}
