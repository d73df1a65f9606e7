package org.dmfs.android.davpush.config;

import java.net.URI;

/**
 * Interface to configure the Push service.
 * 
 */
public interface PushConfig {

    /**
     * Return whether the push service is enabled.
     * 
     * @return <code>true</code> if push notifications should be enabled, <code>false</code> otherwise.
     */
    public boolean isEnabled();


    /**
     * Return the URI of the push server.
     * 
     * @return The URI of the push server.
     */
    public URI getUri();

    /**
     * Return the client ID passed to the push server.
     * 
     * @return The client id.
     */
    public String getClientId();
}
