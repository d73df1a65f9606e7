/*
 * Describes a profile by its name, the Profile subclass that represents it, its MIME types, a set
 * of nested descriptions and whether unknown entities are allowed. Constructors that take no class
 * use the base Profile class, and those that take no flag leave allowUnknownEntities at true. The
 * add methods return this so calls can be chained.
 */
package org.dmfs.mimedir;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Class to describe a profile.
 *
 *
 */
public class ProfileDescription
{

	public final ArrayList<String> mimeTypes = new ArrayList<String>();

	public final Set<ProfileDescription> components = new HashSet<ProfileDescription>();

	public final String profileName;

	public final Class<? extends Profile> profileClass;

	public boolean allowUnknownEntities = true;

	public ProfileDescription(String profileName)
	{
		super();
		this.profileName = profileName;
		this.profileClass = Profile.class;
	}

	public ProfileDescription(String profileName, Class<? extends Profile> profileClass)
	{
		super();
		this.profileName = profileName;
		this.profileClass = profileClass;
	}

	public ProfileDescription(String profileName, Class<? extends Profile> profileClass, boolean allowUnknownEntities)
	{
		super();
		this.profileName = profileName;
		this.profileClass = profileClass;
		this.allowUnknownEntities = allowUnknownEntities;
	}

	public ProfileDescription(String profileName, boolean allowUnknownEntities)
	{
		super();
		this.profileName = profileName;
		this.profileClass = Profile.class;
		this.allowUnknownEntities = allowUnknownEntities;
	}

	/**
	 * A MIME type already in the list is skipped, so each one appears once, in the order first
	 * added.
	 */
	public ProfileDescription addMimeType(String mimeType)
	{
		if (!mimeTypes.contains(mimeType))
		{
			mimeTypes.add(mimeType);
		}
		return this;
	}

	public ProfileDescription addComponent(ProfileDescription component)
	{
		return this;
	}

	public ProfileDescription addEntity(MimeDirEntityDescription mimeDirEntityDescription)
	{
		return this;
	}

}
