package org.dmfs.carddav;

/**
 * A class to hold the various constant keys cross the application.
 * 
 */
public class Constants
{

	/**
	 * The account's user name.
	 */
	public final static String ACCOUNT_USERNAME = "USER";

	/**
	 * The URL where the contacts are synced from.
	 */
	public final static String ACCOUNT_URL = "URL";

	/**
	 * Whether we should sync in read-only mode.
	 */
	public final static String ACCOUNT_READONLY = "RO";

	/**
	 * Whether we should sync in strict read-only mode.
	 */
	public final static String ACCOUNT_STRICT_READONLY = "SRO";

	/**
	 * The account conflict resolution policy.
	 */
	public final static String ACCOUNT_CONFLICT_POLICY = "CONFLICTPOLICY";

	/**
	 * The sync token of the last sync.
	 */
	public final static String ACCOUNT_SYNC_TOKEN = "SYNCTOKEN";

	/**
	 * Whether this account wants a full (two-way) sync.
	 */
	public final static String ACCOUNT_FULLSYNC = "FULLSYNC";

	/**
	 * Indicates that this account wants a periodic sync.
	 */
	public final static String ACCOUNT_PERIODIC_SYNC = "PERIODICSYNC";

	/**
	 * The periodic sync interval.
	 */
	public final static String ACCOUNT_SYNC_INTERVAL = "SYNCINTERVAL";

	/**
	 * Whether this account needs an immediate sync.
	 */
	public final static String REQUEST_AUTO_SYNC = "REQUESTAUTOSYNC";

	/**
	 * Whether this account wants to use preemptive authentication.
	 */
	public final static String ACCOUNT_PREEMPTIVE_AUTH = "PREEMPTIVEAUTH";

	/**
	 * The trusted server certificate of this account.
	 */
	public final static String ACCOUNT_TRUSTED_CERT = "CERT";

	/**
	 * The socket timeout.
	 */
	public static final String ACCOUNT_SOCKET_TIMEOUT = "socket_timeout";

	/**
	 * Whether this account wants to sync the contacts' phonetic name.
	 */
	public final static String ACCOUNT_SYNC_PHONETIC_NAMES = "sync_phonetic_names";

	/**
	 * Whether this account wants to sync the contacts' instant messaging addresses.
	 */
	public final static String ACCOUNT_SYNC_IM = "sync_im";

	/**
	 * Whether this account wants to sync the contacts' relations.
	 */
	public final static String ACCOUNT_SYNC_RELATIONS = "sync_relations";

	/**
	 * Force groups of the given type to be synced.
	 */
	public final static String ACCOUNT_GROUP_TYPE = "group_type";


	/**
	 * Keys for the file log settings. As with every key in this class, the string value is what
	 * gets stored and looked up, not the constant name; confirmCredentials, for instance, reads
	 * the server URL from its options under "URL". Changing a value means anything saved under the
	 * old string is no longer found.
	 */
	public final static String FILE_LOG_COUNT = "file_log_count";
	/**
	 * Each value must stay distinct from every other key here, or two settings would share a
	 * single entry.
	 */
	public final static String FILE_LOG_LEVEL = "file_log_level";

}
