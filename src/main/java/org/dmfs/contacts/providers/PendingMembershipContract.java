package org.dmfs.contacts.providers;

import android.content.Context;

/**
 * The contract of this content provider.
 * 
 */
public final class PendingMembershipContract
{
	private static UriProvider sUriProvider;


	public final static class PendingMemberships implements PendingMembershipColumns
	{
		/** Path to the pending memberships table. */
		public final static String CONTENT_URI_PATH = "pending_memberships";
	}

	/**
	 * Every column that exposed needs the names and types for account, group and contact.
	 * 
	 */
	public interface PendingMembershipColumns
	{
		/** The primary key */
		public final static String _ID = "_id";

		public final static String GROUP_ID = "group_id";

		public final static String CONTACT_UID = "contact_uid";

		public final static String ACCOUNT_NAME = "account_name";

		public final static String ACCOUNT_TYPE = "account_type";

		public final static String GROUP_TYPE = "group_type";

	}

	/**
	 * Builds the shared UriProvider on the first call and returns that same instance afterwards.
	 * It is synchronized so two threads can't both create it, and the context is read only on that
	 * first call.
	 */
	public synchronized static UriProvider getUriProvider(Context context)
	{
		if (sUriProvider == null) {
			// The authority is the app's package name plus ".pendingmemberships", so it differs
			// per installing package.
			sUriProvider = new UriProvider(context.getApplicationInfo().packageName + ".pendingmemberships");
			sUriProvider.addUri(PendingMemberships.CONTENT_URI_PATH);
			sUriProvider.addUri(TriggerFlush.CONTENT_URI_PATH);
		}
		return sUriProvider;
	}

	public final static class TriggerFlush
	{
		public final static String CONTENT_URI_PATH = "trigger_flush";
	}
}
