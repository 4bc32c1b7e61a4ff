/*
 * Holds one call's wire data: service and method names, parameter list, client version, password
 * digest, client identifier and URL. These travel as @Serialized fields under air.connect.Request
 * version 100. The servlet request has no annotation, so the serializer never writes it, and
 * isLocal checks the caller's address through it.
 */
package com.galnelor.air.connect.filter;

import com.galnelor.air.connect.serialization.Serializable;
import com.galnelor.air.connect.serialization.Serialized;
import com.galnelor.common.util.NetworkUtil;

import java.util.List;

import javax.servlet.ServletRequest;

/**
 * A call of a service method. The request being served is the thread's current request while
 * the service runs; other threads see null.
 */
@Serializable(name = "air.connect.Request", version = 100)
public class Request
{
	/**
	 * Per-thread slot: a thread that never set it, or last passed null, gets null back.
	 */
	private static final ThreadLocal<Request> currentRequest = new ThreadLocal<Request>();
	
	public static Request getCurrentRequest()
	{
		return currentRequest.get();
	}
	
	public static void setCurrentRequest(Request request)
	{
		// Null removes the entry rather than storing null, so the thread keeps no reference to a
		// request once it is cleared.
		if (request != null)
			currentRequest.set(request);
		else
			currentRequest.remove();
	}
	
	@Serialized
	private String serviceName;
	
	@Serialized
	private String methodName;
	
	/**
	 * A list read from the wire comes back as an ArrayList whose enums are still names until
	 * converted to a method's parameter types.
	 */
	@Serialized
	private List<Object> parameters;
	
	/**
	 * Stays 0 when the incoming object has no such property, since the object is built by its
	 * constructor and only sent properties are set.
	 */
	@Serialized
	private int clientVersion;
	
	@Serialized
	private String passwordDigest;
	
	@Serialized
	private String clientIdentifier;
	
	@Serialized
	private String requestURL;
	
	// set on the server, never sent
	private ServletRequest servletRequest;
	
	public String getServiceName()
	{
		return serviceName;
	}
	
	public void setServiceName(String serviceName)
	{
		this.serviceName = serviceName;
	}
	
	public String getMethodName()
	{
		return methodName;
	}
	
	public void setMethodName(String methodName)
	{
		this.methodName = methodName;
	}
	
	public List<Object> getParameters()
	{
		return parameters;
	}
	
	public void setParameters(List<Object> parameters)
	{
		this.parameters = parameters;
	}
	
	public int getClientVersion()
	{
		return clientVersion;
	}
	
	public void setClientVersion(int clientVersion)
	{
		this.clientVersion = clientVersion;
	}
	
	public String getPasswordDigest()
	{
		return passwordDigest;
	}
	
	public void setPasswordDigest(String passwordDigest)
	{
		this.passwordDigest = passwordDigest;
	}
	
	public String getClientIdentifier()
	{
		return clientIdentifier;
	}
	
	public void setClientIdentifier(String clientIdentifier)
	{
		this.clientIdentifier = clientIdentifier;
	}
	
	public String getRequestURL()
	{
		return requestURL;
	}
	
	public void setRequestURL(String requestURL)
	{
		this.requestURL = requestURL;
	}
	
	public ServletRequest getServletRequest()
	{
		return servletRequest;
	}
	
	public void setServletRequest(ServletRequest servletRequest)
	{
		this.servletRequest = servletRequest;
	}
	
	/**
	 * True when the servlet request comes from the local network; false without one.
	 */
	public boolean isLocal()
	{
		return servletRequest != null && NetworkUtil.isLocalNetworkAddress(servletRequest.getRemoteAddr());
	}
}
