package org.dmfs.contacts;

/**
 * Simple class to store meta data about contacts from the mobile contacts database.
 * 
 */
public class ContactState
{
	private static final String TAG = "org.dmfs.contacts.ContactState";
	private final String mSource;
	private final String mEtag;
	private final long mContactID;
	private final boolean mChanged;
	private final boolean mDeleted;


	public ContactState(long contactID, String source, String etag, boolean changed, boolean deleted)
	{
		mSource = source;
		mEtag = etag;
		mChanged = changed;
		mDeleted = deleted;
		mContactID = contactID;
	}


	public String getSource()
	{
		return mSource;
	}


	public long getContactId()
	{
		return mContactID;
	}


	/**
	 * Returns a String representation of the ContactState's source.
	 */
	@Override
	public String toString()
	{
		return mSource;
	}


	/**
	 * Returns true if the given ContactState's etag equals own etag.
	 * 
	 * @param cs
	 *            The contact state to compare.
	 * @return true if the two etags are equal, otherwise false.
	 */
	public boolean etagEquals(ContactState cs)
	{
		// The etag of cs must not be null, or this throws NullPointerException.
		return cs.mEtag.equals(mEtag);
	}


	/**
	 * Hashes by source, so a null source throws NullPointerException.
	 */
	public int hashCode()
	{
		return toString().hashCode();
	}

}
