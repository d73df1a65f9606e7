/*
 * Hands credentials from the setup screen to a waiting discovery. setResult stores them and
 * releases a one-count latch. getResult waits without limit, while awaitResult waits up to a
 * timeout. Releasing the latch makes the stored value visible to the thread that waited.
 */
package org.dmfs.android.autodiscovery;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;


/**
 * The {@link Credentials} of a user, set once the user has entered them.
 */
public final class CredentialsFuture
{
	private final String mUsername;

	private final CountDownLatch mDone = new CountDownLatch(1);

	private Credentials mCredentials;


	public CredentialsFuture(String username)
	{
		mUsername = username;
	}


	public void setResult(String authScheme, UserCredentialsSecret secret, Object authParams)
	{
		// Calling this again replaces the stored credentials, while the latch stays at zero.
		mCredentials = new Credentials(mUsername, authScheme, secret, authParams);
		mDone.countDown();
	}


	public boolean isDone()
	{
		return mDone.getCount() == 0;
	}


	public Credentials getResult() throws InterruptedException, ExecutionException
	{
		mDone.await();
		return mCredentials;
	}


	/**
	 * Waits at most <code>timeout</code> for the credentials.
	 */
	public Credentials awaitResult(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException
	{
		// await returns false if the time runs out before setResult. A timeout of zero or less
		// only checks whether the result is already there.
		if (!mDone.await(timeout, unit))
		{
			throw new TimeoutException("no credentials entered");
		}
		return mCredentials;
	}
}
