package com.galnelor.air.connect.service;

import com.galnelor.air.connect.serialization.TypeConverter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Holds the service objects by name and version and calls their @ServiceMethods.
 */
public class ServiceRegistry
{
	private static final ServiceRegistry instance = new ServiceRegistry();
	
	public static ServiceRegistry getInstance()
	{
		return instance;
	}
	
	private final Map<String, NavigableMap<Integer, Object>> services =
		new ConcurrentHashMap<String, NavigableMap<Integer, Object>>();
	
	public void registerService(Object service)
	{
		Service info = service.getClass().getAnnotation(Service.class);
		if (info == null)
			throw new IllegalArgumentException("Class " + service.getClass().getName() + " is not a @Service.");
		
		NavigableMap<Integer, Object> versions = services.get(info.name());
		if (versions == null)
		{
			services.putIfAbsent(info.name(), new ConcurrentSkipListMap<Integer, Object>());
			versions = services.get(info.name());
		}
		versions.put(info.version(), service);
	}
	
	public Object invokeMethod(int clientVersion, String serviceName, String methodName, Object[] parameters)
	{
		return invokeMethod(clientVersion, serviceName, methodName, Arrays.asList(parameters));
	}
	
	/**
	 * Calls methodName on the highest version of serviceName at or below clientVersion, with
	 * parameters converted to the method's parameter types. An exception thrown by the method is
	 * rethrown as itself (checked ones wrapped in a RuntimeException).
	 * @throws ClientTooOldException if every version of the service is above clientVersion
	 * @throws ServerTooOldException if the service or the method is unknown
	 */
	public Object invokeMethod(int clientVersion, String serviceName, String methodName, List<?> parameters)
	{
		NavigableMap<Integer, Object> versions = serviceName != null ? services.get(serviceName) : null;
		if (versions == null)
			throw new ServerTooOldException("Unknown service '" + serviceName + "'.");
		
		Map.Entry<Integer, Object> entry = versions.floorEntry(clientVersion);
		if (entry == null)
			throw new ClientTooOldException("Service '" + serviceName + "' needs client version "
				+ versions.firstKey() + " or newer.");
		
		Object service = entry.getValue();
		int count = parameters != null ? parameters.size() : 0;
		Method method = findMethod(service.getClass(), methodName, count);
		if (method == null)
			throw new ServerTooOldException("Unknown method '" + serviceName + "." + methodName + "'.");
		
		Class<?>[] types = method.getParameterTypes();
		Object[] arguments = new Object[count];
		for (int i = 0; i < count; i++)
			arguments[i] = TypeConverter.convert(parameters.get(i), types[i]);
		
		try
		{
			return method.invoke(service, arguments);
		}
		catch (InvocationTargetException e)
		{
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException)
				throw (RuntimeException)cause;
			if (cause instanceof Error)
				throw (Error)cause;
			throw new RuntimeException(cause);
		}
		catch (IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	private static Method findMethod(Class<?> cls, String name, int parameterCount)
	{
		for (Method method : cls.getMethods())
		{
			if (method.getName().equals(name) && method.getParameterTypes().length == parameterCount
				&& method.isAnnotationPresent(ServiceMethod.class))
			{
				method.setAccessible(true);
				return method;
			}
		}
		return null;
	}
}
