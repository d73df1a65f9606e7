package org.dmfs.mimedir;

import java.util.Set;

/**
 * Maps between a Java object of type <code>T</code> and the entities of a property parameter.
 *
 * @param <T>
 *            The type of the parameter.
 */
public interface IParamMapper<T>
{
	/**
	 * Return <code>true</code> if <code>paramEntity</code> is a recognised entity for this parameter.
	 *
	 * @param paramEntity
	 *            The entity to check.
	 * @return <code>true</code> if the entity could be mapped.
	 */
	boolean isValidParamEntity(String paramEntity);

	/**
	 * Map the Java object to a <code>Set</code> of strings to be used as entities of the parameter.
	 *
	 * @param param
	 *            The Java object to map.
	 * @return The {@link Set} of strings to be used as entities in the parameter.
	 */
	Set<String> mapParamValue(T param);

	/**
	 * Map the parameter entities to a Java object.
	 *
	 * @param param
	 *            The content line entities containing the parameter
	 * @return The Java object corresponding to <code>param</code>.
	 */
	T mapParamEntites(Set<String> param);

	/**
	 * Checks if the given parameter is a valid value for this property.
	 *
	 * @param param
	 *            The parameter to check.
	 * @return <code>true</code> if <code>param</code> is valid, <code>false</code> otherwise.
	 */
	boolean isValidValue(T param);

}
