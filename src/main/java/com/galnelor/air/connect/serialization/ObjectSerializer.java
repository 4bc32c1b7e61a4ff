package com.galnelor.air.connect.serialization;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Writes a value in the connect wire format. Every value is a tag byte followed by its body;
 * numbers are big-endian as DataOutputStream writes them.
 * <pre>
 *  0 null      no body
 *  1 String    int byte count, UTF-8 bytes (no 64KB limit)
 *  2 int       int (also Short and Byte)
 *  3 long      long
 *  4 float     float
 *  5 double    double
 *  6 boolean   byte 0 or 1
 *  7 byte[]    int count, bytes
 *  8 list      int count, each element as a value (any Collection, Sets too)
 *  9 enum      the constant's name as a String body
 * 10 object    name as a String body, int version (both from its @Serializable; the first of
 *              deserializeVersions for a class that lists them), int property
 *              count, then per property its name as a String body and its value
 * </pre>
 * An object's properties are its @Serialized fields and getters, inherited ones included; a
 * getter getX or isX is property "x". The runtime class is written, not the declared type.
 */
public class ObjectSerializer
{
	static final int NULL = 0;
	static final int STRING = 1;
	static final int INT = 2;
	static final int LONG = 3;
	static final int FLOAT = 4;
	static final int DOUBLE = 5;
	static final int BOOLEAN = 6;
	static final int BYTES = 7;
	static final int LIST = 8;
	static final int ENUM = 9;
	static final int OBJECT = 10;
	
	private static final Map<Class<?>, List<AccessibleObject>> properties =
		new ConcurrentHashMap<Class<?>, List<AccessibleObject>>();
	
	private final DataOutputStream out;
	
	public ObjectSerializer(DataOutputStream out)
	{
		this.out = out;
	}
	
	public void serialize(Object object)
		throws IOException
	{
		writeValue(object);
		out.flush();
	}
	
	private void writeValue(Object value)
		throws IOException
	{
		if (value == null)
			out.writeByte(NULL);
		else if (value instanceof String)
		{
			out.writeByte(STRING);
			writeString((String)value);
		}
		else if (value instanceof Integer || value instanceof Short || value instanceof Byte)
		{
			out.writeByte(INT);
			out.writeInt(((Number)value).intValue());
		}
		else if (value instanceof Long)
		{
			out.writeByte(LONG);
			out.writeLong((Long)value);
		}
		else if (value instanceof Float)
		{
			out.writeByte(FLOAT);
			out.writeFloat((Float)value);
		}
		else if (value instanceof Double)
		{
			out.writeByte(DOUBLE);
			out.writeDouble((Double)value);
		}
		else if (value instanceof Boolean)
		{
			out.writeByte(BOOLEAN);
			out.writeBoolean((Boolean)value);
		}
		else if (value instanceof byte[])
		{
			byte[] bytes = (byte[])value;
			out.writeByte(BYTES);
			out.writeInt(bytes.length);
			out.write(bytes);
		}
		else if (value instanceof Collection)
		{
			// copied first, so a list that changes meanwhile is written with a consistent count
			List<?> list = new ArrayList<Object>((Collection<?>)value);
			out.writeByte(LIST);
			out.writeInt(list.size());
			for (Object element : list)
				writeValue(element);
		}
		else if (value instanceof Enum)
		{
			out.writeByte(ENUM);
			writeString(((Enum<?>)value).name());
		}
		else
			writeObject(value);
	}
	
	private void writeString(String string)
		throws IOException
	{
		byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
		out.writeInt(bytes.length);
		out.write(bytes);
	}
	
	private void writeObject(Object object)
		throws IOException
	{
		Serializable info = object.getClass().getAnnotation(Serializable.class);
		if (info == null)
			throw new IOException("Class " + object.getClass().getName() + " can't be serialized.");
		
		List<AccessibleObject> members = getProperties(object.getClass());
		out.writeByte(OBJECT);
		writeString(info.name());
		out.writeInt(info.deserializeVersions().length > 0 ? info.deserializeVersions()[0] : info.version());
		out.writeInt(members.size());
		for (AccessibleObject member : members)
		{
			Object value;
			try
			{
				if (member instanceof Field)
				{
					writeString(((Field)member).getName());
					value = ((Field)member).get(object);
				}
				else
				{
					writeString(propertyName((Method)member));
					value = ((Method)member).invoke(object);
				}
			}
			catch (InvocationTargetException e)
			{
				throw new IOException("Couldn't read property of " + info.name(), e.getCause());
			}
			catch (IllegalAccessException e)
			{
				throw new IOException("Couldn't read property of " + info.name(), e);
			}
			writeValue(value);
		}
	}
	
	/**
	 * Returns the property name of getter getX or isX, "x".
	 */
	static String propertyName(Method getter)
	{
		String name = getter.getName();
		name = name.startsWith("is") ? name.substring(2) : name.substring(3);
		return Character.toLowerCase(name.charAt(0)) + name.substring(1);
	}
	
	/**
	 * Collects the @Serialized fields and getters of cls and its superclasses. A subclass
	 * member hides a superclass member of the same property name.
	 */
	private static List<AccessibleObject> getProperties(Class<?> cls)
	{
		List<AccessibleObject> members = properties.get(cls);
		if (members != null)
			return members;
		
		members = new ArrayList<AccessibleObject>();
		Set<String> names = new HashSet<String>();
		for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass())
		{
			for (Field field : c.getDeclaredFields())
			{
				if (field.isAnnotationPresent(Serialized.class) && names.add(field.getName()))
				{
					field.setAccessible(true);
					members.add(field);
				}
			}
			for (Method method : c.getDeclaredMethods())
			{
				if (method.isAnnotationPresent(Serialized.class) && method.getParameterTypes().length == 0
					&& names.add(propertyName(method)))
				{
					method.setAccessible(true);
					members.add(method);
				}
			}
		}
		properties.put(cls, members);
		return members;
	}
}
