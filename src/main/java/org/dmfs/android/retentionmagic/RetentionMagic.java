package org.dmfs.android.retentionmagic;

import java.io.Serializable;
import java.lang.reflect.Field;

import org.dmfs.android.retentionmagic.annotations.Retained;
import org.dmfs.android.retentionmagic.annotations.SavedState;

import android.os.Bundle;
import android.os.Parcelable;


/**
 * Fills the {@link Retained} and {@link SavedState} fields of an activity or fragment from its extras or arguments and its saved state, and
 * stores them in the saved state.
 */
public final class RetentionMagic
{
	/**
	 * Initializes the fields from the extras or arguments, then from the saved state, if any.
	 */
	public static void restore(Object target, Bundle extras, Bundle savedState)
	{
		for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass())
		{
			for (Field field : c.getDeclaredFields())
			{
				Retained retained = field.getAnnotation(Retained.class);
				if (retained != null)
				{
					set(target, field, extras, retained.value());
					set(target, field, savedState, retained.value());
				}
				else if (field.getAnnotation(SavedState.class) != null)
				{
					set(target, field, savedState, field.getName());
				}
			}
		}
	}


	/**
	 * Stores the fields in the given state.
	 */
	public static void store(Object target, Bundle outState)
	{
		for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass())
		{
			for (Field field : c.getDeclaredFields())
			{
				Retained retained = field.getAnnotation(Retained.class);
				String key = retained != null ? retained.value() : field.getAnnotation(SavedState.class) != null ? field.getName() : null;
				if (key != null)
				{
					try
					{
						field.setAccessible(true);
						put(outState, key, field.get(target));
					}
					catch (IllegalAccessException e)
					{
						throw new RuntimeException("can't read field " + field.getName(), e);
					}
				}
			}
		}
	}


	private static void set(Object target, Field field, Bundle bundle, String key)
	{
		if (bundle == null || !bundle.containsKey(key))
		{
			return;
		}
		Object value = bundle.get(key);
		if (value == null && field.getType().isPrimitive())
		{
			return;
		}
		try
		{
			field.setAccessible(true);
			field.set(target, value);
		}
		catch (IllegalAccessException e)
		{
			throw new RuntimeException("can't set field " + field.getName(), e);
		}
	}


	private static void put(Bundle bundle, String key, Object value)
	{
		if (value instanceof Parcelable)
		{
			bundle.putParcelable(key, (Parcelable) value);
		}
		else if (value instanceof String[])
		{
			bundle.putStringArray(key, (String[]) value);
		}
		else if (value == null || value instanceof Serializable)
		{
			bundle.putSerializable(key, (Serializable) value);
		}
	}
}
