package com.galnelor.air.connect.serialization;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Converts a value as read from the wire to the type of the property or parameter it goes to.
 */
public class TypeConverter
{
	/**
	 * Handles null (primitive types get 0 or false), numbers, booleans sent as numbers, enums sent
	 * by name, lists to a mutable List or Set, and a model object of another class (for example
	 * another API version's) copied into type through matching getters and setters.
	 * @throws IllegalArgumentException when value can't be converted
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object convert(Object value, Class<?> type)
	{
		if (type.isPrimitive())
		{
			type = box(type);
			if (value == null)
				value = 0;
		}
		if (value == null || type.isInstance(value))
			return value;
		
		if (value instanceof Number)
		{
			Number number = (Number)value;
			if (type == Integer.class)
				return number.intValue();
			if (type == Long.class)
				return number.longValue();
			if (type == Float.class)
				return number.floatValue();
			if (type == Double.class)
				return number.doubleValue();
			if (type == Short.class)
				return number.shortValue();
			if (type == Byte.class)
				return number.byteValue();
			if (type == Boolean.class)
				return number.doubleValue() != 0;
		}
		if (value instanceof String && type.isEnum())
			return Enum.valueOf((Class)type, (String)value);
		if (value instanceof Collection)
		{
			if (type.isAssignableFrom(ArrayList.class))
				return new ArrayList<Object>((Collection<?>)value);
			if (type.isAssignableFrom(LinkedHashSet.class))
				return new LinkedHashSet<Object>((Collection<?>)value);
		}
		if (type.isAnnotationPresent(Serializable.class) && value.getClass().isAnnotationPresent(Serializable.class))
			return copy(value, type);
		
		throw new IllegalArgumentException("Can't convert " + value.getClass().getName() + " to " + type.getName());
	}
	
	private static Class<?> box(Class<?> type)
	{
		if (type == int.class)
			return Integer.class;
		if (type == long.class)
			return Long.class;
		if (type == float.class)
			return Float.class;
		if (type == double.class)
			return Double.class;
		if (type == boolean.class)
			return Boolean.class;
		if (type == short.class)
			return Short.class;
		if (type == byte.class)
			return Byte.class;
		return Character.class;
	}
	
	/**
	 * Builds a type and sets each of its properties that value has a getter for. Properties whose
	 * value can't be converted are left unset.
	 */
	private static Object copy(Object value, Class<?> type)
	{
		try
		{
			Constructor<?> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			Object target = constructor.newInstance();
			for (Method setter : type.getMethods())
			{
				if (!setter.getName().startsWith("set") || setter.getParameterTypes().length != 1)
					continue;
				Method getter = getter(value.getClass(), setter.getName().substring(3));
				if (getter == null)
					continue;
				getter.setAccessible(true);
				setter.setAccessible(true);
				try
				{
					setter.invoke(target, convert(getter.invoke(value), setter.getParameterTypes()[0]));
				}
				catch (IllegalArgumentException e)
				{
					// not convertible, left unset
				}
			}
			return target;
		}
		catch (InvocationTargetException e)
		{
			throw new IllegalArgumentException("Can't convert " + value.getClass().getName() + " to " + type.getName(), e.getCause());
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalArgumentException("Can't convert " + value.getClass().getName() + " to " + type.getName(), e);
		}
	}
	
	private static Method getter(Class<?> cls, String property)
	{
		for (String prefix : new String[] { "get", "is" })
		{
			try
			{
				return cls.getMethod(prefix + property);
			}
			catch (NoSuchMethodException e)
			{
				// try the next prefix
			}
		}
		return null;
	}
}
