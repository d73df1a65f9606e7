package org.dmfs.mimedir.vcard;

import org.dmfs.mimedir.MimeDirEntity;

/**
 * Class describing how entities should be handled by VCard object.
 * 
 * 
 */
final class VCardEntityDescription
{
	/**
	 * The minimum number of times this property must appear in the vCard.
	 */
	final int min;

	/**
	 * The maximum number of times this property may appear in the vCard. -1 means unlimited.
	 */
	final int max;

	/**
	 * The name of the entity.
	 */
	final String propertyName;
	/**
	 * The class to generate objects of this type.
	 */
	final Class<? extends MimeDirEntity> genericClass;
	/**
	 * The mapper for the TYPE parameter, may be <code>null</code>.
	 */
	final ITypeMapper typeMapper;


	/**
	 * Bounds are stored unchecked; max -1 means unlimited, and typeMapper may be null.
	 */
	VCardEntityDescription(Class<? extends MimeDirEntity> genericClass, String propertyName, ITypeMapper typeMapper, int min, int max)
	{
		this.genericClass = genericClass;
		this.propertyName = propertyName;
		this.typeMapper = typeMapper;
		this.min = min;
		this.max = max;
	}


	/**
	 * Optional and unlimited with no TYPE mapper: min 0, max -1, typeMapper null.
	 */
	VCardEntityDescription(Class<? extends MimeDirEntity> genericClass, String propertyName)
	{
		this.genericClass = genericClass;
		this.propertyName = propertyName;
		this.typeMapper = null;
		min = 0;
		max = -1;
	}


	/**
	 * Optional and unlimited (min 0, max -1), with the given TYPE mapper.
	 */
	VCardEntityDescription(Class<? extends MimeDirEntity> genericClass, String propertyName, ITypeMapper typeMapper)
	{
		this.genericClass = genericClass;
		this.propertyName = propertyName;
		this.typeMapper = typeMapper;
		min = 0;
		max = -1;
	}


	/**
	 * Bounded occurrence count without a TYPE mapper, so typeMapper stays null.
	 */
	VCardEntityDescription(Class<? extends MimeDirEntity> genericClass, String propertyName, int min, int max)
	{
		this.genericClass = genericClass;
		this.propertyName = propertyName;
		this.typeMapper = null;
		this.min = min;
		this.max = max;
	}

}
