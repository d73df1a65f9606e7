package org.dmfs.dav;

import android.os.SystemClock;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.auth.AuthSchemeRegistry;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.auth.params.AuthParams;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.dmfs.android.authenticator.client.HttpClientConfigurator;
import org.dmfs.android.authenticator.credentials.Credentials;
import org.dmfs.android.authenticator.credentials.CredentialsProvider2;
import org.dmfs.pool.ObjectPool;
import org.dmfs.text.tokens.TokenResolver;
import org.dmfs.dav.multistatus.DavCurrentUserPrincipal;
import org.dmfs.dav.multistatus.DavProperty;
import org.dmfs.dav.multistatus.DavStringProperty;
import org.dmfs.dav.exception.DavAuthException;
import org.dmfs.dav.exception.DavException;
import org.dmfs.dav.methods.DavGet;
import org.dmfs.dav.methods.DavPropFind;
import org.dmfs.dav.methods.DavRequest;
import org.dmfs.utils.StringUtils;
import org.dmfs.logging.Logger;

/**
 * Base DAV client that provides HTTP requests with authentication support.
 */
public abstract class DavClient
{
	/**
	 * HTTP methods for which no gzip encoding is requested.
	 */
	static final Set methodsWithoutBody = StringUtils.toSet(new String[] { "OPTIONS", "HEAD", "DELETE", "PUT" });

	private SslContextHolder sslFactory;
	private HttpParams httpParams;
	private boolean preemptiveAuth = false;
	/**
	 * Whether preemptive authentication is to be enabled as soon as an authentication scheme is set.
	 */
	private boolean preemptiveAuthRequested = false;
	/**
	 * The HTTP client that executes all requests.
	 */
	protected final DefaultHttpClient httpClient;
	/**
	 * HTTP context shared by all requests.
	 */
	private final HttpContext httpContext = new BasicHttpContext();
	protected String userAgent = null;
	/**
	 * The base URI as provided in the constructor, always ending with a slash.
	 */
	protected URI baseUri;

	/**
	 * By default all write methods are disabled, you must explicitly enable writing with {@code allowWrites()}.
	 */
	protected boolean readOnly = true;
	/**
	 * Cache of principal sets by URL.
	 */
	protected final Map principalsByUrl = new HashMap();
	/**
	 * A pool for properties
	 */
	protected ObjectPool cache;

	/**
	 * A cache for properties by URL
	 */
	protected final Map propertiesByUrl = new HashMap();

	/**
	 * A set of URLs already visited, used for redirect loop prevention.
	 */
	private final Set redirectHistory = new HashSet();

	/**
	 * The current allowed number of redirects, a redirect loop will terminate when this value is exceeded.
	 */
	private int redirectsLeft = 5;

	/**
	 * A list of principal urls assigned to the current user
	 */
	protected List principals = new ArrayList();

	/**
	 * Time of the last request in milliseconds. This is used to limit the connection rate.
	 */
	private long lastRequestTime = 0;

	/**
	 * The minimum time in milliseconds between consecutive connections.
	 */
	private long minRequestInterval = 0;
	/**
	 * The name of the user.
	 */
	String userName = null;
	/**
	 * The password of the user.
	 */
	String password = null;
	/**
	 * the principal URL of the principal this DAV client represents, if any.
	 */
	String principalUrl = null;

	/**
	 * The interceptors to use
	 */
	HttpRequestInterceptor requestInterceptor = new AcceptEncodingInterceptor(this);
	HttpResponseInterceptor responseInterceptor = new ConnectionResponseInterceptor(this);
	HttpResponseInterceptor authResponseInterceptor = new MobileMeAuthHeaderFixer(this);
	private HttpRequestInterceptor preemptiveInterceptor;

	public DavClient(String base)
	{
		SchemeRegistry schemeRegistry = new SchemeRegistry();

		Scheme httpsScheme;

		try
		{
			sslFactory = new SslContextHolder(null);
			CustomSslSocketFactory factory = new CustomSslSocketFactory(sslFactory);
			httpsScheme = new Scheme("https", factory, 443);
			schemeRegistry.register(httpsScheme);
		}
		catch (NoSuchAlgorithmException e1)
		{
			// https stays unregistered
		}
		catch (KeyStoreException e1)
		{
			// https stays unregistered
		}

		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

		httpParams = new BasicHttpParams();
		SingleClientConnManager ccm = new SingleClientConnManager(httpParams, schemeRegistry);
		httpClient = new DefaultHttpClient(ccm, httpParams);

		HttpConnectionParams.setSoTimeout(httpParams, 60 * 1000);
		HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000);

		AuthParams.setCredentialCharset(httpParams, "UTF-8");
		baseUri = URI.create(base.endsWith("/") ? base : (base + "/"));

		httpClient.setRedirectHandler(new NoRedirectHandler(this));

		AuthSchemeRegistry schemeReg = new AuthSchemeRegistry();
		schemeReg.register("Basic", new BasicSchemeFactory());
		schemeReg.register("Digest", new FixedDigestSchemeFactory());

		// no compression and response interceptor for secureserver.net hosts
		if (!baseUri.getHost().endsWith("secureserver.net"))
		{
			httpClient.addRequestInterceptor(requestInterceptor);
			httpClient.addResponseInterceptor(responseInterceptor);
		}

		httpClient.addResponseInterceptor(authResponseInterceptor);

		httpClient.setAuthSchemes(schemeReg);

		if (baseUri.getHost().endsWith(("yahoo.com")))
		{
			minRequestInterval = 2800;
			lastRequestTime = SystemClock.elapsedRealtime();
			Logger.i("org.dmfs.dav.Dav", "enabling connection rate limiting for Yahoo");

			setPreemptiveAuthentication(true);
			preemptiveAuthRequested = true;
		}

		cache = new ObjectPool(new PropertyContext());
	}

	/**
	 * Set the read timeout in seconds.
	 * 
	 * @param seconds
	 *            The timeout in seconds.
	 */
	public final void setSocketTimeout(int seconds)
	{
		if (seconds > 0 && seconds < 10000)
		{
			HttpConnectionParams.setSoTimeout(httpParams, seconds * 1000);
		}
		else
		{
			Logger.i("org.dmfs.dav.Dav", "ignoring new socket timeout value: " + seconds);
		}
	}

	/**
	 * Executes the request, retrying up to three times on connection errors. Enforces the minimum interval between requests if one is set.
	 * 
	 * @return the response of the server
	 */
	private HttpResponse executeWithRetry(DavRequest req) throws IOException
	{
		int connectionRetries = 3;

		while (true)
		{
			if (minRequestInterval > 0)
			{
				if (minRequestInterval > 0 && lastRequestTime != 0)
				{
					long delta = SystemClock.elapsedRealtime() - lastRequestTime;
					if (delta < minRequestInterval)
					{
						Logger.i("org.dmfs.dav.Dav", "limiting connection rate!");
						SystemClock.sleep(minRequestInterval - delta);
					}
				}
				lastRequestTime = SystemClock.elapsedRealtime();
			}

			try
			{
				httpClient.getCookieStore().clear();
				return httpClient.execute(req, httpContext);
			}
			catch (ConnectTimeoutException e)
			{
				if (connectionRetries <= 1)
				{
					throw e;
				}
				Logger.i("org.dmfs.dav.Dav", "connection error - trying again", e);
			}
			catch (SocketTimeoutException e)
			{
				if (connectionRetries <= 1)
				{
					throw e;
				}
				Logger.i("org.dmfs.dav.Dav", "connection error - trying again", e);
			}
			catch (SocketException e)
			{
				if (connectionRetries <= 1)
				{
					Logger.i("org.dmfs.dav.Dav", "socket exception", e);
					throw e;
				}
				Logger.i("org.dmfs.dav.Dav", "connection error - trying again", e);
			}
			catch (UnknownHostException e)
			{
				if (connectionRetries <= 1)
				{
					throw e;
				}
				Logger.i("org.dmfs.dav.Dav", "connection error - trying again", e);
			}
			catch (FatalHttpException e)
			{
				// the exception reported an error that can't be solved by retrying
				throw e;
			}
			catch (SSLHandshakeException e)
			{
				if (connectionRetries <= 1)
				{
					Logger.i("org.dmfs.dav.Dav", "SSL Error", e);
					throw e;
				}
				if (!(e.getCause() instanceof CertificateException))
				{
					Scheme sch = httpClient.getConnectionManager().getSchemeRegistry().getScheme("https");
					if (sch != null)
					{
						SocketFactory f = sch.getSocketFactory();
						if (f instanceof CustomSslSocketFactory)
						{
							((CustomSslSocketFactory) f).reset();
						}
					}
				}
				Logger.i("org.dmfs.dav.Dav", "connection error - trying again", e);
			}
			catch (SSLProtocolException e)
			{
				if (connectionRetries <= 1)
				{
					Logger.i("org.dmfs.dav.Dav", "SSL Error 2", e);
					throw e;
				}
				if (!(e.getCause() instanceof CertificateException))
				{
					Scheme sch = httpClient.getConnectionManager().getSchemeRegistry().getScheme("https");
					if (sch != null)
					{
						SocketFactory f = sch.getSocketFactory();
						if (f instanceof CustomSslSocketFactory)
						{
							((CustomSslSocketFactory) f).reset();
						}
					}
				}
				Logger.i("org.dmfs.dav.Dav", "connection error - trying again", e);
			}
			catch (SSLException e)
			{
				if (connectionRetries <= 1 || e.getCause() instanceof CertificateException)
				{
					Logger.i("org.dmfs.dav.Dav", "SSL Error 3", e);
					throw e;
				}
				if (connectionRetries < 3)
				{
					Scheme sch = httpClient.getConnectionManager().getSchemeRegistry().getScheme("https");
					if (sch != null)
					{
						SocketFactory f = sch.getSocketFactory();
						if (f instanceof CustomSslSocketFactory)
						{
							((CustomSslSocketFactory) f).reset();
						}
					}
				}
				Logger.i("org.dmfs.dav.Dav", "connection error - trying again", e);
			}
			catch (IOException e)
			{
				if (connectionRetries <= 1)
				{
					throw e;
				}
				Logger.i("org.dmfs.dav.Dav", "connection error - trying again", e);
			}
			connectionRetries--;
		}
	}

	public static void doNothing()
	{
	}

	/**
	 * Set the user agent. Tokens of the form {@code {token-name}} are resolved with the given {@link TokenResolver}.
	 * 
	 * @param userAgent
	 *            The user agent to set.
	 */
	public final void setUserAgent(String userAgent, TokenResolver resolver)
	{
		HttpParams params = httpClient.getParams();
		HttpProtocolParams.setUserAgent(params, resolve(userAgent, resolver));
	}

	/**
	 * Resolve a string using {@link TokenResolver}. Token must be of the form {@code {token-name}}. Supported token names are defined by
	 * {@link TokenResolver}.
	 * 
	 * @param string
	 *            The input string.
	 * @param resolver
	 *            The {@link TokenResolver} to use for resolving tokens.
	 * @return The resolved string.
	 */
	private String resolve(String string, TokenResolver resolver)
	{
		if (resolver == null)
		{
			return string;
		}

		if (resolver != null && string != null)
		{
			int stringLen = string.length();
			int p = 0;
			StringBuilder buf = new StringBuilder(stringLen + 64); // may
			// prevent
			// allocation
			// although the
			// actual
			// allocation
			// is
			// probably
			// smaller ;-)
			while (true)
			{
				int q = string.indexOf('{', p);
				if (q >= 0)
				{
					buf.append(string.substring(p, q));
					if (q == stringLen - 1)
					{
						p = q;
						break;
					}
					else if (string.charAt(q + 1) == '}')
					{
						buf.append('{');
						p = q + 2;
					}
					else
					{
						p = string.indexOf('}', q + 1);
						if (p < 0)
						{
							throw new IllegalArgumentException("invalid token string '" + string + "'");
						}
						String token = string.substring(q + 1, p);
						String replacement = resolver.resolve(token);
						if (replacement != null)
						{
							buf.append(replacement);
						}
						else
						{
							buf.append('{');
							buf.append(token);
							buf.append('}');
						}
						p++;
					}
				}
				else
				{
					break;
				}
			}
			buf.append(string.substring(p));
			return buf.toString();
		}
		else
		{
			return string;
		}
	}

	/**
	 * Refresh the Keystore if applicable
	 */
	public final void setKeyStore(KeyStore keyStore)
	{

		SocketFactory f = httpClient.getConnectionManager().getSchemeRegistry().getScheme("https").getSocketFactory();

		if (f instanceof CustomSslSocketFactory)
		{
			try
			{
				((CustomSslSocketFactory) f).setKeyStore(keyStore);
			}
			catch (NoSuchAlgorithmException e)
			{
				e.printStackTrace();
			}
			catch (KeyStoreException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Adds an X509 certificate to the trusted certificates.
	 */
	public final void addTrustedCertificate(X509Certificate certificate)
	{
		Scheme scheme = httpClient.getConnectionManager().getSchemeRegistry().get("https");
		if (scheme != null)
		{
			CustomSslSocketFactory socketFactory = (CustomSslSocketFactory) scheme.getSocketFactory();
			socketFactory.getSslContextHolder().addTrustedCertificate(certificate);
		}
	}

	/**
	 * Stores the user name and password used when looking up the current user principal.
	 * 
	 * @param username
	 *            The user name to use.
	 * @param password
	 *            The password to use
	 */
	public final void setCredentials(String username, String password)
	{
		userName = username;
		this.password = password;
	}

	/**
	 * Uses the given credentials for all requests and when looking up the current user principal.
	 * 
	 * @param credentials
	 *            The user name and password.
	 * @param preemptive
	 *            Whether to send them with Basic authentication before the server asks for them.
	 */
	public final void setCredentials(Credentials credentials, boolean preemptive)
	{
		setCredentials(credentials.getUserName(), credentials.getPassword());
		setBasicCredentials(credentials.getUserName(), credentials.getPassword());
		setAuthScheme(new BasicSchemeFactory(), preemptive);
	}


	/**
	 * Lets the provider of the account's credentials configure the HTTP client.
	 */
	public final void setCredentialsProvider(CredentialsProvider2 credentialsProvider)
	{
		configureAuthenticator(credentialsProvider);
	}


	public final void setProxy(HttpHost proxy)
	{
		if (proxy != null)
		{
			Logger.i("org.dmfs.dav.Dav", "using proxy: " + proxy.getHostName() + ":" + proxy.getPort());
		}
		ConnRouteParams.setDefaultProxy(httpParams, proxy);
	}

	public final void addRequestInterceptor(HttpRequestInterceptor interceptor)
	{
		httpClient.addRequestInterceptor(interceptor);
	}

	public final void setAuthScheme(AuthSchemeFactory scheme, boolean preemptive)
	{
		httpClient.removeRequestInterceptorByClass(PreemptiveAuthInterceptor.class);
		preemptiveAuth = false;
		preemptiveInterceptor = scheme != null ? new PreemptiveAuthInterceptor(scheme) : null;
		setPreemptiveAuthentication((preemptive || preemptiveAuthRequested) && scheme != null);
	}

	public final void setHostnameVerifier(X509HostnameVerifier hostnameVerifier)
	{
		SocketFactory f = httpClient.getConnectionManager().getSchemeRegistry().getScheme("https").getSocketFactory();

		if (f instanceof CustomSslSocketFactory)
		{
			((CustomSslSocketFactory) f).setHostnameVerifier(hostnameVerifier);
		}
	}

	public final void configureAuthenticator(HttpClientConfigurator configurator)
	{
		configurator.configure(httpClient);
	}

	/**
	 * Executes a WebDAV request. Takes read-only option into account.
	 * 
	 * @param req
	 *            The request to execute.
	 * @return <code>true</code> if the request was executed successfully, <code>false</code> otherwise.
	 * @throws IOException
	 *             in case of an I/O error.
	 * @throws DavAuthException
	 *             in case the requested operation was denied due to read-only option.
	 * @throws DavException
	 *             in case the server answered 401 with a reason phrase other than "Not Found".
	 */
	public final boolean execute(DavRequest req) throws IOException, DavAuthException, DavException
	{
		redirectsLeft = 5;
		redirectHistory.clear();
		while (!readOnly || !req.isWriteRequest())
		{
			HttpResponse response = executeWithRetry(req);

			final int statusCode = response.getStatusLine().getStatusCode();

			if (statusCode == HttpStatus.SC_UNAUTHORIZED && !response.getStatusLine().getReasonPhrase().contains("Not Found"))
			{
				HttpEntity entity = response.getEntity();
				if (entity != null)
				{
					entity.consumeContent();
				}
				throw new DavException();
			}
			else if (statusCode == HttpStatus.SC_UNAUTHORIZED && !preemptiveAuth && preemptiveInterceptor != null)
			{
				// CommuniGate Pro bug: retry with preemptive authentication

				HttpEntity entity = response.getEntity();
				if (entity != null)
				{
					entity.consumeContent();
				}
				Logger.e("org.dmfs.dav.Dav", "CommuniGate Pro authentication Bug triggered - using preemptive authentication");
				setPreemptiveAuthentication(true);
				continue;
			}
			else if (statusCode == HttpStatus.SC_UNAUTHORIZED)
			{
				HttpEntity entity = response.getEntity();
				if (entity != null)
				{
					entity.consumeContent();
				}
				return false;
			}
			else if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY || statusCode == HttpStatus.SC_MOVED_TEMPORARILY || statusCode == HttpStatus.SC_SEE_OTHER
					|| statusCode == 307)
			{
				// 301 -> moved permanently
				// 302 -> found (previous temp redirect)
				// 303 -> see other
				// 307 -> moved temporarily (HTTP 1.1)
				if (redirectsLeft-- <= 0)
				{
					// too many redirects - abort here
					throw new ClientProtocolException("too many redirects");
				}
				String newLocation = response.getFirstHeader("Location").getValue();

				// Security check against redirect loops
				if (redirectHistory.contains(newLocation))
				{
					throw new ClientProtocolException("redirect loop detected");
				}
				redirectHistory.add(newLocation);

				// consume response, to be able to resend this request
				HttpEntity entity = response.getEntity();
				if (entity != null)
				{
					entity.consumeContent();
				}

				req.setURI(req.getURI().resolve(newLocation));
				Logger.v("org.dmfs.dav.Dav", "following redirect to " + req.getURI().toString());
			}
			else
			{
				// we made it here, reset the redirect counter and redirect history
				redirectsLeft = 5;
				redirectHistory.clear();
				return req.handleResponse(response);
			}
		}
		throw new DavAuthException("dav client is set to read only");
	}

	/**
	 * Find the current user principal by querying the given locations, or the default paths if none are given.
	 * 
	 * @param defaultLocations
	 *            The paths to try, may be <code>null</code>.
	 * @return the principals of the current user or <code>null</code> if none could be found.
	 * @throws DavException
	 * @throws DavAuthException
	 * @throws IOException
	 */
	public final Set findCurrentUserPrincipals(List<String> defaultLocations) throws IOException, DavAuthException, DavException
	{
		if (defaultLocations == null)
		{
			defaultLocations = Arrays.asList(defaultPaths);
		}
		for (String davPath : defaultLocations)
		{
			try
			{
				String uri = davPath;
				// Look up the current-user-principal property
				DavPropFind req = new DavPropFind(baseUri.resolve(uri));
				Logger.v("org.dmfs.dav.Dav", "get principal " + davPath);
				req.setDepth(0);
				DavCurrentUserPrincipal currentUserPrincipalProperty = (DavCurrentUserPrincipal) DavProperty.makeProperty(
						DavCurrentUserPrincipal.getPropertyName(), "DAV:");
				req.addProperty(currentUserPrincipalProperty);
				req.addProperty(DavProperty.makeProperty("principal-URL", "DAV:"));
				if ((userName != null && !TextUtils.isEmpty(userName)) && (password != null && !TextUtils.isEmpty(password)))
				{
					setBasicCredentials(userName, password);
				}

				Set result = new HashSet();
				req.addProperty(new PrincipalCollector(this, result));
				if (execute(req))
				{
					if (currentUserPrincipalProperty.isUnauthenticated())
					{
						Logger.i("org.dmfs.dav.Dav", "got 'unauthenticated' response, trying preemptive authentication");

						setPreemptiveAuthentication(true);
						if (!execute(req) && !currentUserPrincipalProperty.isUnauthenticated())
						{
							// the call failed and there is obviously no principal returned
							result = null;
						}
					}
				}
				else
				{
					Logger.v("org.dmfs.dav.Dav", "could not locate current user principal at " + davPath);
					result = null;
				}
				if (result != null && result.size() > 0)
				{
					principals.clear();
					principals.addAll(result);
					return result;
				}
			}
			catch (NoHttpResponseException e)
			{
				// continue with default locations if there is no response from this resource
				continue;
			}
		}

		return null;
	}

	/**
	 * Set the user:password for authentication to be used for all requests.
	 * 
	 * @param username
	 *            The user name to use.
	 * @param password
	 *            The password to use.
	 */
	public final void setBasicCredentials(String username, String password)
	{
		CredentialsProvider credProvider = new BasicCredentialsProvider();
		credProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT), new UsernamePasswordCredentials(username, password));
		httpClient.setCredentialsProvider(credProvider);
	}

	/**
	 * Enable or disable SSL verification on the HTTPS socket factory.
	 */
	public final void setSslVerification(boolean sslVerify)
	{

		SocketFactory f = httpClient.getConnectionManager().getSchemeRegistry().getScheme("https").getSocketFactory();
		if (f instanceof CustomSslSocketFactory)
		{
			((CustomSslSocketFactory) f).setVerification(sslVerify);
		}
	}

	/**
	 * Enables or disables preemptive authentication. It can only be enabled if an authentication scheme has been set.
	 * 
	 * @param doPreemptiveAuth
	 *            , whether to enable preemptive authentication.
	 */
	public final void setPreemptiveAuthentication(boolean doPreemptiveAuth)
	{
		if (doPreemptiveAuth != preemptiveAuth)
		{
			if (doPreemptiveAuth && preemptiveInterceptor != null)
			{
				httpClient.addRequestInterceptor(preemptiveInterceptor, 0);
				preemptiveAuth = true;
				Logger.i("org.dmfs.dav.Dav", "enabling preemptive Authentication");
			}
			else if (!doPreemptiveAuth)
			{
				httpClient.removeRequestInterceptorByClass(PreemptiveAuthInterceptor.class);
				preemptiveAuth = false;
			}
		}
	}

	public boolean hasPrincipal(String davUrl) throws IOException, DavAuthException, DavException
	{
		String urlKey = baseUri.resolve("").toString();
		if (principalsByUrl.containsKey(urlKey))
		{
			Set principals = (Set) principalsByUrl.get(urlKey);
			return principals.contains(davUrl);
		}
		else
		{
			DavPropFind req = new DavPropFind(urlKey);
			req.setDepth(0);
			DavCurrentUserPrincipal currentUserPrincipalSet = (DavCurrentUserPrincipal) DavProperty.makeProperty(DavCurrentUserPrincipal.getPropertyName());
			req.addProperty(currentUserPrincipalSet);

			if (execute(req))
			{
				Set principals = currentUserPrincipalSet.getCurrentUserPrincipal();
				principalsByUrl.put(urlKey, principals);
				return principals.contains(davUrl);
			}
			return false;
		}
	}

	public final byte[] fetchBytes(String url) throws IOException, DavAuthException, DavException
	{
		DavGet req = new DavGet(url);
		if (execute(req))
		{
			HttpEntity entity = req.getEntity();
			if (entity != null)
			{
				InputStream in = entity.getContent();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[0x4000];
				int i = 0;
				while ((i = in.read(buffer, 0, buffer.length)) != -1)
				{
					out.write(buffer, 0, i);
				}
				out.flush();
				in.close();
				return out.toByteArray();
			}
		}
		else if (req.getEntity() != null)
		{
			// the answer to a failed request holds the connection until its body is read
			req.getEntity().consumeContent();
		}
		return null;
	}

	/**
	 * Enables any and all write methods. Be sure you know what you do!
	 */
	public final void allowWrites()
	{
		readOnly = false;
	}

	/**
	 * Returns the name of authentication scheme used to sign the request,
	 * if the last request was signed, otherwise NULL
	 * @return the name of the authentication scheme or <code>null</code>
	 */
	public final String getAuthSchemeName()
	{
		AuthState target = (AuthState) httpContext.getAttribute(ClientContext.TARGET_AUTH_STATE);
		if (target != null)
		{
			AuthScheme scheme = target.getAuthScheme();
			if (scheme != null)
			{
				return scheme.getSchemeName();
			}
		}
		return null;
	}

	public final String getPrincipalUrl()
	{
		return principalUrl;
	}

	public final String getDisplayName() throws IOException, DavAuthException, DavException
	{
		DavPropFind req = new DavPropFind(baseUri);
		DavStringProperty displayname = new DavStringProperty("displayname");

		req.setDepth(0);
		req.addProperty(displayname);

		if (execute(req))
		{
			return displayname.getValue();
		}
		else
		{
			return null;
		}
	}

	public final void shutdown()
	{
		httpClient.getConnectionManager().shutdown();
	}

	/**
	 * Well-known paths tried when looking for the current user principal.
	 */
	protected static final String[] defaultPaths = new String[] { "/.well-known/carddav/", "/", "/SOGo/dav/", "/groupdav.php/",
			"/.well-known/caldav/", "/dav/" };

}
