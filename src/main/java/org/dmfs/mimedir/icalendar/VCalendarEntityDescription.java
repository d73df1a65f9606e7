package org.dmfs.mimedir.icalendar;

import org.dmfs.mimedir.MimeDirEntity;

/**
 * Class describing how entities should be handled by VCalendar object.
 * 
 */
final class VCalendarEntityDescription
{
	/**
	 * The minimum number of times this property must appear in the calendar.
	 */
	final int min;

	/**
	 * The maximum number of times this property may appear in the calendar. -1 means unlimited.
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
	 * Bounds are stored unchecked; callers must keep min <= max, or pass max = -1 for unlimited.
	 */
	VCalendarEntityDescription(Class<? extends MimeDirEntity> genericClass, String propertyName, int min, int max)
	{
		this.genericClass = genericClass;
		this.propertyName = propertyName;
		this.min = min;
		this.max = max;
	}


	/**
	 * Defaults to optional and unlimited: min 0, max -1.
	 */
	VCalendarEntityDescription(Class<? extends MimeDirEntity> genericClass, String propertyName)
	{
		this.genericClass = genericClass;
		this.propertyName = propertyName;
		min = 0;
		max = -1;
	}

}
