/*
 * Names the options menu resource of the account sync screen.
 */
package org.dmfs.android.authorityservices;

final class MenuIds
{
	final static int accountSync = R.menu.authorityservices_account_sync;
}
