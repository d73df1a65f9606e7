package org.dmfs.text.tokens;

/**
 * Resolves the tokens of a string template.
 */
public interface TokenResolver
{
	/**
	 * @return the value of the token or <code>null</code> if the token is unknown.
	 */
	public String resolve(String token);
}
