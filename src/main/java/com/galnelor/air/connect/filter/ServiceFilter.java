/*
 * Servlet filter that answers each request itself and never passes it down the chain. It
 * deserializes a Request from the body, records it as the current request, checks the password,
 * invokes the named service method through ServiceRegistry and writes back a serialized Response.
 * Exceptions are mapped to Response states that Client.invoke turns back into its exception types,
 * and the current request is cleared on every path. init registers the Request and Response
 * classes before any traffic.
 */
package com.galnelor.air.connect.filter;

import com.galnelor.air.connect.serialization.ClassRegistry;
import com.galnelor.air.connect.serialization.ObjectDeserializer;
import com.galnelor.air.connect.serialization.ObjectSerializer;
import com.galnelor.air.connect.service.ClientTooOldException;
import com.galnelor.air.connect.service.ServerTooOldException;
import com.galnelor.air.connect.service.ServiceRegistry;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class ServiceFilter implements Filter
{
	public void destroy()
	{
	}
	
	/**
	 * Uses alternate when the exception message is null or has length zero; for example, an empty
	 * message on a client-too-old failure yields "Client is too old.".
	 */
	private void setExceptionMessage(Response response, Exception exception, String alternate)
	{
		String msg = exception.getLocalizedMessage();
		if (msg != null && msg.length() > 0)
			response.setErrorMessage(msg);
		else
			response.setErrorMessage(alternate);
	}
	
	public ServiceRegistry getServiceRegistry()
	{
		return ServiceRegistry.getInstance();
	}
	
	/**
	 * Throws a PasswordException if password is invalid. Otherwise method returns normally.
	 * @throws PasswordException
	 */
	public void checkPassword(Request request)
		throws PasswordException
	{
	}
	
	/**
	 * Buffers the full serialized form first, so a failure inside the serializer writes nothing to
	 * out; IOException is rethrown unchecked.
	 */
	private void serialize(Object object, OutputStream out)
	{
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(outputStream);
		try
		{
			new ObjectSerializer(stream).serialize(object);
			outputStream.writeTo(out);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
		FilterChain chain) throws IOException, ServletException
	{
		Response response = new Response();
		
		try
		{
			// read the object from the servletRequest
			DataInputStream inputStream = new DataInputStream(servletRequest.getInputStream());
			ObjectDeserializer deserializer = new ObjectDeserializer(inputStream);
			Request request = (Request)deserializer.deserialize();
			request.setServletRequest(servletRequest);
			// Set before checkPassword and the service call so the code they run can look up the
			// request; the finally block clears it.
			Request.setCurrentRequest(request);
			
			// check the password and compute service result
			checkPassword(request);
			Object result = getServiceRegistry().invokeMethod(request.getClientVersion(),
				request.getServiceName(), request.getMethodName(), request.getParameters());
			
			// fill in the result
			response.setState(Response.State.OK);
			response.setResult(result);
			
			// serialize the result
			serialize(response, servletResponse.getOutputStream());
			return;
		}
		catch (PasswordException e)
		{
			response.setState(Response.State.INVALID_PASSWORD);
			setExceptionMessage(response, e, "Invalid password.");
		}
		catch (ClientTooOldException e)
		{
			response.setState(Response.State.CLIENT_TOO_OLD);
			setExceptionMessage(response, e, "Client is too old.");
		}
		catch (ServerTooOldException e)
		{
			response.setState(Response.State.SERVER_TOO_OLD);
			setExceptionMessage(response, e, "Server is too old.");
		}
		catch (ServiceError e)
		{
			// The ServiceError constructor already checks its message with argumentNotEmpty, so no
			// alternate text is supplied here.
			response.setState(Response.State.OTHER_ERROR);
			response.setErrorMessage(e.getLocalizedMessage());
		}
		catch (Exception e)
		{
			// Any other exception becomes UNHANDLED_EXCEPTION: the trace is logged, and the report
			// holds the message (or the class name when the message is null), a newline and the
			// full stack trace; the client gets a fixed message plus that report.
			e.printStackTrace();
			
			CharArrayWriter writer = new CharArrayWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			printWriter.write(e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.getClass().getName());
			printWriter.write("\n");
			e.printStackTrace(printWriter);
			printWriter.flush();
			
			response.setState(Response.State.UNHANDLED_EXCEPTION);
			response.setErrorMessage("Unexpected error.");
			response.setErrorReport(postProcessReport(writer.toString()));
		}
		finally
		{
			Request.setCurrentRequest(null);
		}
		
		// clear response value before sending out
		response.setResult(null);
		
		// send the error response
		serialize(response, servletResponse.getOutputStream());
	}
	
	/**
	 * Hook for subclasses to rewrite the error report before it is sent; by default it returns the
	 * report unchanged.
	 */
	protected String postProcessReport(String report)
	{
		return report;
	}
	
	/**
	 * Skips repeat registration once a call has completed; volatile makes the flag change visible
	 * across threads.
	 */
	private static volatile boolean registered = false;
	
	/**
	 * Registers the request and response classes for serialization.
	 */
	public static void registerSerializable()
	{
		if (!registered)
		{
			ClassRegistry.getInstance().registerClass(Request.class);
			ClassRegistry.getInstance().registerClass(Response.class);
			registered = true;
		}
	}
	
	public void init(FilterConfig filterConfig) throws ServletException
	{
		registerSerializable();
	}
}
