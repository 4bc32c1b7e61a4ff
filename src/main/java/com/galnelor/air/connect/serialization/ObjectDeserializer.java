package com.galnelor.air.connect.serialization;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import sun.reflect.ReflectionFactory;

/**
 * Reads a value written in the format described at ObjectSerializer. Lists come back as
 * ArrayList, enums as their name until a property or parameter type turns them into the enum.
 * An object is built through the no-arg constructor of the class registered for its name and
 * version (without one, as Java serialization builds objects); each property is set on its
 * @Serialized field, else through its setter (annotated or not), else on a field of its name, else
 * skipped.
 */
public class ObjectDeserializer
{
	private final DataInputStream in;
	
	public ObjectDeserializer(DataInputStream in)
	{
		this.in = in;
	}
	
	public Object deserialize()
		throws IOException
	{
		int tag = in.readByte();
		switch (tag)
		{
			case ObjectSerializer.NULL:
				return null;
				
			case ObjectSerializer.STRING:
			case ObjectSerializer.ENUM:
				return readString();
				
			case ObjectSerializer.INT:
				return in.readInt();
				
			case ObjectSerializer.LONG:
				return in.readLong();
				
			case ObjectSerializer.FLOAT:
				return in.readFloat();
				
			case ObjectSerializer.DOUBLE:
				return in.readDouble();
				
			case ObjectSerializer.BOOLEAN:
				return in.readBoolean();
				
			case ObjectSerializer.BYTES:
				byte[] bytes = new byte[in.readInt()];
				in.readFully(bytes);
				return bytes;
				
			case ObjectSerializer.LIST:
				int count = in.readInt();
				List<Object> list = new ArrayList<Object>();
				for (int i = 0; i < count; i++)
					list.add(deserialize());
				return list;
				
			case ObjectSerializer.OBJECT:
				return readObject();
		}
		throw new IOException("Unknown tag " + tag);
	}
	
	private String readString()
		throws IOException
	{
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
	
	private Object readObject()
		throws IOException
	{
		String name = readString();
		int version = in.readInt();
		Class<?> cls = ClassRegistry.getInstance().getClass(name, version);
		if (cls == null)
			throw new IOException("Unknown class " + name + " version " + version);
		
		Object object;
		try
		{
			Constructor<?> constructor;
			try
			{
				constructor = cls.getDeclaredConstructor();
			}
			catch (NoSuchMethodException e)
			{
				// a class its own side only writes: built as Java serialization does, running no
				// constructor of its own
				constructor = ReflectionFactory.getReflectionFactory().newConstructorForSerialization(cls,
					Object.class.getDeclaredConstructor());
			}
			constructor.setAccessible(true);
			object = constructor.newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new IOException("Couldn't create " + name, e);
		}
		
		int count = in.readInt();
		for (int i = 0; i < count; i++)
		{
			String property = readString();
			Object value = deserialize();
			try
			{
				setProperty(object, property, value);
			}
			catch (InvocationTargetException e)
			{
				throw new IOException("Couldn't set " + name + "." + property, e.getCause());
			}
			catch (IllegalAccessException | IllegalArgumentException e)
			{
				throw new IOException("Couldn't set " + name + "." + property, e);
			}
		}
		return object;
	}
	
	private void setProperty(Object object, String property, Object value)
		throws IllegalAccessException, InvocationTargetException
	{
		for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass())
		{
			for (Field field : c.getDeclaredFields())
			{
				if (field.getName().equals(property) && field.isAnnotationPresent(Serialized.class))
				{
					field.setAccessible(true);
					field.set(object, TypeConverter.convert(value, field.getType()));
					return;
				}
			}
		}
		
		String setterName = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
		for (Method method : object.getClass().getMethods())
		{
			if (method.getName().equals(setterName) && method.getParameterTypes().length == 1)
			{
				method.setAccessible(true);
				method.invoke(object, TypeConverter.convert(value, method.getParameterTypes()[0]));
				return;
			}
		}
		
		for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass())
		{
			for (Field field : c.getDeclaredFields())
			{
				if (field.getName().equals(property) && !Modifier.isStatic(field.getModifiers()))
				{
					field.setAccessible(true);
					field.set(object, TypeConverter.convert(value, field.getType()));
					return;
				}
			}
		}
	}
}
