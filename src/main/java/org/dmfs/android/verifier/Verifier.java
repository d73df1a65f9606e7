package org.dmfs.android.verifier;

/**
 * A verifier, instantiated by {@link VerifierFactory} from the class named by the <code>verifierClassName</code> resource.
 */
public interface Verifier
{
}
