package org.dmfs.android.servicediscovery;

/**
 * Base of the resources a service offers.
 */
public abstract class AbstractResource
{
}
