package com.cyrotor.license.checker;

import com.cyrotor.license.common.ClassData;
import com.cyrotor.license.util.Log;

import java.io.IOException;
import java.util.HashMap;

/**
 * The LicenseClassLoader loads the classes for encrypted jars and classes that are inside the encrypted jar must be
 * loaded first through this ClassLoader. It is necessary for running these jars. The jar file is a normal jar which is 
 * not encrypted except for the class files which are encrypted.  They are decrypted into the class map, but
 * the job is not done until the classloader does the loading.
 * 
 *
 */
public final class LicenseClassLoader extends ClassLoader
{

	private HashMap entryMap;
	private Log log;

	public LicenseClassLoader(ClassLoader parent)
	{
		super(parent);
		log = Log.instance(System.err);
	}

	public LicenseClassLoader(HashMap entryMap, ClassLoader parent)
	{
		super(parent);
		this.entryMap = entryMap;
		log = Log.instance();
	}

	public void setClassMap(HashMap entryMap)
	{
		this.entryMap = entryMap;
	}

	/**
	 * The public loadClass is overridden, not only findClass, so names in the decrypted map are
	 * defined here instead of being resolved by the parent first.
	 */
	public Class loadClass(String name) throws ClassNotFoundException
	{
		String filename = name.replace('.', '/');
		filename = filename + ".class";
		// First, check whether the class has already been loaded
		Class c = findLoadedClass(name);
		if (c != null)
		{
			return c;
		}
		// Names not in the map, and all names while no map is set, go to the parent loader.
		if (isEncrypted(filename))
		{
			return findClass(name);
		}
		else
		{
			return this.getParent().loadClass(name);
		}
	}

	public Class findClass(String name) throws ClassNotFoundException
	{
		Class c = null;
		try
		{
			String filename = name.replace('.', '/');
			filename = filename + ".class";
			byte[] data = loadClassData(filename);
			// Each name is defined once. Later requests are answered by findLoadedClass above.
			c = defineClass(name, data, 0, data.length);
		}
		catch (IOException e)
		{
			log.log(e);
			throw new ClassNotFoundException(name);
		}
		if (c == null)
		{
			throw new ClassNotFoundException(name);
		}
		return c;
	}

	private boolean isEncrypted(String filename)
	{
		if (entryMap == null) return false;
		ClassData classData = (ClassData) entryMap.get(filename);
		return classData != null;	
	}

	private byte[] loadClassData(String filename) throws java.io.IOException
	{
		if (entryMap == null) return null;
		ClassData classData = (ClassData) entryMap.get(filename);
		if (classData != null)
		{
			return classData.getData();
		}
		return null;
	}

}
