package org.dmfs.mimedir;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dmfs.mimedir.exceptions.InvalidComponentException;
import org.dmfs.mimedir.exceptions.InvalidEntityException;
import org.dmfs.mimedir.exceptions.InvalidFormatException;
import org.dmfs.utils.Flags;

/**
 * Base class to represent vCard or iCalendar profile.
 * 
 */
public abstract class Profile
{
	/**
	 * Log tag.
	 */
	private final static String TAG = "org.dmfs.mimedir.Profile";

	/**
	 * a map containing the property name as keys and the class of the entity object as values. This is used when parsing a content line.
	 */
	protected static final Map<String, Class<? extends MimeDirEntity>> sEntityClassMap = new HashMap<String, Class<? extends MimeDirEntity>>();

	/**
	 * a list containing all entities.
	 */
	protected final ArrayList<MimeDirEntity> mEntities = new ArrayList<MimeDirEntity>();

	/**
	 * a map to quickly access entities of a given name/type. The key is assumed to be upper case.
	 */
	protected final Map<String, List<MimeDirEntity>> mEntityNameMap = new HashMap<String, List<MimeDirEntity>>();

	/**
	 * A map to quickly access entities given in each class. A set is provided for each class to allow faster deletion.
	 */
	protected final Map<Class<? extends MimeDirEntity>, Set<MimeDirEntity>> mEntityClassMap = new HashMap<Class<? extends MimeDirEntity>, Set<MimeDirEntity>>();

	/**
	 * a list containing all components.
	 */
	protected final ArrayList<Profile> mComponents = new ArrayList<Profile>();

	/**
	 * a map to quickly access components types.
	 */
	protected final Map<String, Set<Profile>> mComponentNameMap = new HashMap<String, Set<Profile>>();

	/**
	 * A map to quickly access components given in each class. A set is provided for each class to allow faster deletion.
	 */
	protected final Map<Class<? extends Profile>, Set<Profile>> mComponentClassMap = new HashMap<Class<? extends Profile>, Set<Profile>>();

	/**
	 * The mode to use for parsing, a combination of the {@link MimeDir} mode flags.
	 */
	protected final int mMode;

	/**
	 * Create a new profile in the given mode.
	 * 
	 * @param mode
	 *            Any reasonable combination of the {@link MimeDir} constants.
	 */
	public Profile(int mode)
	{
		mMode = mode;
	}

	/**
	 * Create a new profile form a {@link UnfoldingLineReader}.
	 * 
	 * @param lnr
	 *            The {@link UnfoldingLineReader} containing the profile.
	 * @param mode
	 *            Any reasonable combination of the {@link MimeDir} constants.
	 */
	public Profile(UnfoldingLineReader lnr, int mode) throws IOException, InvalidFormatException
	{
		mMode = mode;
		readFromReader(lnr);
	}

	/**
	 * Parses the profile from a {@link UnfoldingLineReader} until an "END:" tag it reached; a stream that ends before it is refused.
	 * 
	 * @param lnr
	 *            The {@link UnfoldingLineReader} to read the vCard from.
	 * @throws IOException
	 * @throws InvalidFormatException
	 */
	protected void readFromReader(UnfoldingLineReader lnr) throws IOException, InvalidFormatException
	{
		MimeDirEntity nextEntity;
		Profile nextComponent;

		String line;
		while ((line = lnr.readLine()) != null)
		{
			ContentLine contentLine;
			try
			{
				// Lines that can't be parsed are logged at verbose level and skipped, so one bad
				// line doesn't abort the whole profile.
				contentLine = new ContentLine(line, mMode);
			}
			catch (InvalidFormatException e)
			{
				Log.v(TAG, "skipping invalid content line: \"" + line + "\" " + e.getMessage());
				continue;
			}

			// recognized the end of this component.
			if (MimeDir.TYPE_END.equals(contentLine.getName().toUpperCase()))
			{
				// Any END line ends this profile, whatever its value. The END line is consumed and
				// not stored. A nested component reads its own END, so the outer loop continues
				// after it.
				break;
			}

			// there is embedded Component
			if (MimeDir.TYPE_BEGIN.equals(contentLine.getName().toUpperCase()))
			{
				try
				{
					// The nested profile reads from the same reader up to its END. On return the
					// reader is therefore positioned after the nested component.
					nextComponent = ProfileFactory.getProfileInstance(contentLine, lnr, mMode);
					addComponent(nextComponent);
				}
				catch (InstantiationException e)
				{
					e.printStackTrace();
				}
				catch (IllegalAccessException e)
				{
					e.printStackTrace();
				}
				catch (InvalidComponentException e)
				{
					e.printStackTrace();
				}
				// If the component can't be created, the error is printed and reading goes on with
				// the next line.
				continue;
			}

			// we have something to parse
			try
			{
				// Entities that can't be created are printed and dropped. Parsing continues.
				nextEntity = createEntity(contentLine);
				addEntity(nextEntity);
			}
			catch (InvalidEntityException e)
			{
				e.printStackTrace();
			}
		}

		if (line == null)
		{
			// the stream ended before the END line: the profile is incomplete
			throw new InvalidFormatException("END missing");
		}
	}

	/**
	 * Create an entity for the given {@link ContentLine}.
	 * 
	 * @param contentLine
	 *            The {@link ContentLine} to create the {@link MimeDirEntity} for.
	 * @return A {@link MimeDirEntity} for the {@link ContentLine}.
	 * @throws InvalidEntityException
	 *             If {@link MimeDir#ACCEPT_UNKNOWN_ENTITIES} is not set in this {@link Profile}'s mode and the given {@link ContentLine} doesn't match the current profile. Also if the class of the entity
	 *             could be found but could no be instantiated for other reasons.
	 */
	protected MimeDirEntity createEntity(ContentLine contentLine) throws InvalidEntityException
	{
		String entityName = contentLine.getName();

		Class<? extends MimeDirEntity> entityClass;
		try
		{
			// The registry is static and shared by all Profile subclasses. The lookup uses the
			// name exactly as it appears in the line.
			entityClass = getEntityClass(entityName);
		}
		catch (InvalidEntityException e1)
		{
			// check if we accept unknown entities
			if (Flags.has(mMode, MimeDir.ACCEPT_UNKNOWN_ENTITIES))
			{
				// we take whatever we got and flag this as a generic entity
				return new MimeDirEntity(contentLine);
			}
			else
			{
				// we don't, fail
				throw e1;
			}

		}

		try
		{
			// A public constructor taking exactly one ContentLine is required. Every reflection
			// failure is reported as InvalidEntityException.
			Constructor<?> ctor = entityClass.getConstructor(new Class[]
			{ ContentLine.class });
			return (MimeDirEntity) ctor.newInstance(contentLine);
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
			throw new InvalidEntityException("could not instantiate \"" + entityName + "\"");
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
			throw new InvalidEntityException("could not instantiate \"" + entityName + "\"");
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
			throw new InvalidEntityException("could not instantiate \"" + entityName + "\"");
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
			throw new InvalidEntityException("could not instantiate \"" + entityName + "\"");
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
			throw new InvalidEntityException("could not instantiate \"" + entityName + "\"");
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
			throw new InvalidEntityException("could not instantiate \"" + entityName + "\"");
		}
	}

	/**
	 * Get the entity class for the given {@link MimeDirEntity}.
	 * 
	 * @param entityName
	 *            The name of the entity for which to get the class.
	 * @return The class for the given {@link MimeDirEntity} for the current {@link Profile}.
	 * 
	 * @throws InvalidEntityException
	 *             If the entity name doesn't match the current {@link Profile}.
	 */
	protected Class<? extends MimeDirEntity> getEntityClass(String entityName) throws InvalidEntityException
	{
		Class<?> entityClass = sEntityClassMap.get(entityName);
		// The assignability check is what makes the unchecked cast below hold.
		if (entityClass == null || !MimeDirEntity.class.isAssignableFrom(entityClass))
		{
			throw new InvalidEntityException("\"" + entityName + "\" not applicable for current profile");
		}
		return (Class<? extends MimeDirEntity>) entityClass;
	}

	/**
	 * Add an {@link MimeDirEntity} to this {@link Profile}.
	 * 
	 * @param entity
	 *            The {@link MimeDirEntity} to add.
	 */
	public void addEntity(MimeDirEntity entity)
	{
		if (entity != null)
		{
			// Name index keys are upper-cased, so getEntities and getFirstEntity, which don't
			// upper-case, only match upper-case names.
			String name = entity.getPropertyName().toUpperCase();
			mEntities.add(entity);

			List<MimeDirEntity> entities = mEntityNameMap.get(name);

			if (entities == null)
			{
				entities = new ArrayList<MimeDirEntity>();
				mEntityNameMap.put(name, entities);
			}

			entities.add(entity);

			// Keyed by runtime class, so entities of a subclass are not listed under their parent
			// class.
			Set<MimeDirEntity> classEntities = mEntityClassMap.get(entity.getClass());
			if (classEntities == null)
			{
				classEntities = new HashSet<MimeDirEntity>();
				mEntityClassMap.put(entity.getClass(), classEntities);
			}

			classEntities.add(entity);
		}

	}

	/**
	 * Add a component to this {@link Profile}.
	 * 
	 * @param component
	 *            The component to add.
	 * @throws InvalidComponentException
	 */
	public void addComponent(Profile component) throws InvalidComponentException
	{
		if (component != null)
		{
			mComponents.add(component);

			Set<Profile> classComponents = mComponentClassMap.get(component.getClass());
			if (classComponents == null)
			{
				classComponents = new HashSet<Profile>();
				mComponentClassMap.put(component.getClass(), classComponents);
			}

			classComponents.add(component);
		}
	}

	/**
	 * Insert a component at the head of this {@link Profile}.
	 * 
	 * @param component
	 *            The component to add.
	 * @throws InvalidComponentException
	 */
	public void insertComponent(Profile component) throws InvalidComponentException
	{
		if (component != null)
		{
			// Inserted at the head, so this component is written before all earlier ones.
			mComponents.add(0, component);

			Set<Profile> classComponents = mComponentClassMap.get(component.getClass());
			if (classComponents == null)
			{
				classComponents = new HashSet<Profile>();
				mComponentClassMap.put(component.getClass(), classComponents);
			}

			classComponents.add(component);
		}
	}

	/**
	 * Get all components of the given type.
	 * 
	 * @param componentClass
	 *            The class for which to return the components.
	 * @return The {@link Set} of components.
	 */
	public Set<Profile> getComponents(Class<? extends Profile> componentClass)
	{
		// Returns null if no component of exactly this class was added.
		return mComponentClassMap.get(componentClass);
	}

	/**
	 * Check the constraints of this {@link Profile}.
	 * 
	 * @return <code>true</code> if the constraints could be met, <code>false</code> otherwise.
	 */
	protected abstract boolean checkConstraints(int modeFlags, MimeDirEntity entity);

	/**
	 * Remove an {@link MimeDirEntity} from this {@link Profile}.
	 * 
	 * @param vCardEntity
	 *            The {@link MimeDirEntity} to remove.
	 */
	public void removeEntity(MimeDirEntity vCardEntity)
	{
		if (vCardEntity != null)
		{
			String name = vCardEntity.getPropertyName().toUpperCase();
			// Removal uses equals(). Only the first matching occurrence is removed from each list.
			mEntities.remove(vCardEntity);

			List<MimeDirEntity> entities = mEntityNameMap.get(name);
			if (entities != null)
			{
				entities.remove(vCardEntity);
			}

			Set<MimeDirEntity> classEntities = mEntityClassMap.get(vCardEntity.getClass());
			if (classEntities != null)
			{
				classEntities.remove(vCardEntity);
			}
		}
	}

	/**
	 * Remove a component from this {@link Profile}.
	 * 
	 * @param vCardComponent
	 *            The component to remove.
	 */
	public void removeComponent(Profile vCardComponent)
	{
		if (vCardComponent != null)
		{
			mComponents.remove(vCardComponent);

			Set<Profile> components = mComponentClassMap.get(vCardComponent.getClass());
			if (components != null)
			{
				components.remove(vCardComponent);
			}
		}
	}

	/**
	 * Return all {@link MimeDirEntity}s in this {@link Profile}.
	 * 
	 * @return all entities in this vCard.
	 */
	public ArrayList<MimeDirEntity> getEntities()
	{
		// Returns the internal list itself, not a copy.
		return mEntities;
	}

	/**
	 * Return all entities of a given name/type.
	 * 
	 * @param entityName
	 *            The name/type of the entities to return.
	 * @return A {@link List} containing the entities. The list may be empty but is never <code>null</code>.
	 */
	public List<MimeDirEntity> getEntities(String entityName)
	{
		// If no entities exist, a new empty list is returned. Otherwise the internal list is
		// returned, and changing it changes the name index but not mEntities.
		List<MimeDirEntity> res = mEntityNameMap.get(entityName);
		return res == null ? new ArrayList<MimeDirEntity>() : res;
	}

	/**
	 * Return the first entity of a given type.
	 * 
	 * @param entityName
	 *            The name/type of the entity to return.
	 * @return The entity of the given name/type or <code>null</code> if no such entity exists in this {@link Profile}.
	 */
	public MimeDirEntity getFirstEntity(String entityName)
	{
		List<MimeDirEntity> entities = mEntityNameMap.get(entityName);
		if (entities == null || entities.size() == 0)
		{
			return null;
		}
		return entities.get(0);
	}

	/**
	 * Removed all entities with the given property name.
	 * 
	 * @param propertyName
	 *            The property name to remove.
	 */
	public void removeEntities(String propertyName)
	{
		// The entities are copied first, because removeEntity modifies the very list being
		// iterated. Iterating it directly would throw ConcurrentModificationException.
		Set<MimeDirEntity> toRemdove = new HashSet<MimeDirEntity>(this.getEntities(propertyName));
		for (MimeDirEntity entity : toRemdove)
		{
			this.removeEntity(entity);
		}
	}

	/**
	 * Replace the entities of all entities having the same name as the given entity by the given entity.
	 * 
	 * @param entity
	 *            The {@link MimeDirEntity} to add.
	 */
	public void replaceEntities(MimeDirEntity entity)
	{
		this.removeEntities(entity.getPropertyName().toUpperCase());
		this.addEntity(entity);
	}

	/**
	 * Return a String representation of the Vcard for the content/type of a generic device. The result is a list of strings, which are appended to the list given in function parameter.
	 * 
	 * 
	 * @param strings
	 *            The list to append the strings to.
	 * @return a String representation of this vCard.
	 */
	public ArrayList<String> toStringArrayList(ArrayList<String> strings)
	{

		for (MimeDirEntity entity : mEntities)
		{
			// This string path folds at 76, while write() uses 77. Entities come first, then
			// components, depth first.
			strings.add(ContentLine.foldLine(entity.toString(), 76));
		}

		for (Profile cmp : mComponents)
		{
			cmp.toStringArrayList(strings);
		}

		return strings;
	}

	/**
	 * Write this Profile to an {@link OutputStream}.
	 * 
	 * @param outputStream
	 *            The {@link OutputStream} to write to.
	 * 
	 * @throws IOException
	 *             If an error occurs while writing to the stream.
	 */
	public void write(OutputStream outputStream) throws IOException
	{
		// 77 is the maximum line length.
		FoldingLineWriter writer = new FoldingLineWriter(outputStream, 77);
		write(writer);
	}

	/**
	 * Write this {@link Profile} to the given {@link FoldingLineWriter}.
	 * 
	 * @param writer
	 *            The {@link FoldingLineWriter} to write to.
	 * @throws IOException
	 *             If the data couldn't be written.
	 */
	protected void write(FoldingLineWriter writer) throws IOException
	{
		// write all entities
		for (MimeDirEntity entity : mEntities)
		{
			entity.write(writer);
		}

		// write all components
		for (Profile component : mComponents)
		{
			component.write(writer);
		}
	}

	/**
	 * Return a String representation of the Vcard for the content/type of a generic device.
	 * 
	 * 
	 * @return a String representation of this vCard.
	 */
	@Override
	public String toString()
	{
		ArrayList<String> array = new ArrayList<String>();
		this.toStringArrayList(array);
		// join() places separators only between elements. For example, ["A", "B", ""] gives
		// "A\r\nB\r\n", so the result ends with CRLF.
		array.add(""); // add an empty string to terminate array with line separator.
		return TextUtils.join("\r\n", array);
	}

	/**
	 * Return the content type of this profile (e.g. "text/vcard").
	 * 
	 * @return The content type.
	 */
	public abstract String getContentType();

	/**
	 * Register a class of {@link MimeDirEntity}s to a corresponding property name.
	 * 
	 * @param klass
	 *            The class of the {@link MimeDirEntity} to register.
	 * @param propertyName
	 *            The property name of the {@link MimeDirEntity} to register.
	 */
	public static void register(Class<? extends MimeDirEntity> klass, String propertyName)
	{
		// Registering the same name again replaces the earlier class. Keys are stored exactly as
		// given.
		sEntityClassMap.put(propertyName, klass);
	}
}
