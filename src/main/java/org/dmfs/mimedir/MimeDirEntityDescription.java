/*
 * Holds how a profile describes one entity: the entity class, its property name, an optional type
 * mapper and occurrence bounds, all kept in final package-private fields that one of four
 * constructors sets once.
 */
package org.dmfs.mimedir;

import org.dmfs.mimedir.vcard.ITypeMapper;

/**
 * Class to describe a entitity comming from a profile.
 *
 *
 */
final class MimeDirEntityDescription
{

	final Class<? extends MimeDirEntity> genericClass;

	final String propertyName;
	final ITypeMapper typeMapper;
	final int min;
	final int max;

	MimeDirEntityDescription(Class<? extends MimeDirEntity> genericClass, String propertyName, ITypeMapper typeMapper, int min, int max)
	{
		super();
		this.genericClass = genericClass;
		this.propertyName = propertyName;
		this.typeMapper = typeMapper;
		this.min = min;
		this.max = max;
	}

	/**
	 * Shorthand with a null type mapper, min 0 and max -1.
	 */
	MimeDirEntityDescription(Class<? extends MimeDirEntity> genericClass, String propertyName)
	{
		super();
		this.genericClass = genericClass;
		this.propertyName = propertyName;
		this.typeMapper = null;
		this.min = 0;
		this.max = -1;
	}

	/**
	 * Keeps the given mapper but uses the same default bounds, min 0 and max -1.
	 */
	MimeDirEntityDescription(Class<? extends MimeDirEntity> genericClass, String propertyName, ITypeMapper typeMapper)
	{
		super();
		this.genericClass = genericClass;
		this.propertyName = propertyName;
		this.typeMapper = typeMapper;
		this.min = 0;
		this.max = -1;
	}

	/**
	 * Takes explicit bounds but no type mapper.
	 */
	MimeDirEntityDescription(Class<? extends MimeDirEntity> genericClass, String propertyName, int min, int max)
	{
		super();
		this.genericClass = genericClass;
		this.propertyName = propertyName;
		this.typeMapper = null;
		this.min = min;
		this.max = max;
	}

}
