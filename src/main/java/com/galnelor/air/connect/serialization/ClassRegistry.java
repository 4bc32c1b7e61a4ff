package com.galnelor.air.connect.serialization;

import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Knows which class to build for an incoming (name, version). Each API version registers its own
 * class under the same name; a class is entered under its deserializeVersions, or its version
 * when it lists none. A later registration of the same (name, version) replaces the earlier one.
 */
public class ClassRegistry
{
	private static final ClassRegistry instance = new ClassRegistry();
	
	public static ClassRegistry getInstance()
	{
		return instance;
	}
	
	private final Map<String, NavigableMap<Integer, Class<?>>> classes =
		new ConcurrentHashMap<String, NavigableMap<Integer, Class<?>>>();
	
	public void registerClass(Class<?> cls)
	{
		Serializable info = cls.getAnnotation(Serializable.class);
		if (info == null)
			throw new IllegalArgumentException("Class " + cls.getName() + " is not @Serializable.");
		
		NavigableMap<Integer, Class<?>> versions = classes.get(info.name());
		if (versions == null)
		{
			classes.putIfAbsent(info.name(), new ConcurrentSkipListMap<Integer, Class<?>>());
			versions = classes.get(info.name());
		}
		if (info.deserializeVersions().length == 0)
			versions.put(info.version(), cls);
		for (int version : info.deserializeVersions())
			versions.put(version, cls);
	}
	
	/**
	 * Returns the class registered for name at version, else at the highest version below it, or
	 * null.
	 */
	Class<?> getClass(String name, int version)
	{
		NavigableMap<Integer, Class<?>> versions = classes.get(name);
		if (versions == null)
			return null;
		Map.Entry<Integer, Class<?>> entry = versions.floorEntry(version);
		return entry != null ? entry.getValue() : null;
	}
}
