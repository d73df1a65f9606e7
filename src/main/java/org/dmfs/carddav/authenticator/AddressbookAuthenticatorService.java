package org.dmfs.carddav.authenticator;

/**
 * Registers the authenticator of the local address-book accounts (<code>org.dmfs.carddav.addressbook</code>) that the
 * address-book provider creates for each synced secondary address book: Android lets only the app that registers an
 * account type's authenticator add accounts of that type.
 */
public class AddressbookAuthenticatorService extends AuthenticatorService
{
}
