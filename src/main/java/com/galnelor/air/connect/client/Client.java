/*
 * Calls a remote service over a URL connection. invoke builds a Request from the configured
 * identifier, version, password digest and URL. sendRequest serializes that request in memory,
 * posts it to requestURL, buffers the whole reply and deserializes it into a Response. invoke then
 * turns the response state into a return value or a ClientException subclass. The URL, version,
 * digest and identifier setters return this so they can be chained, and requestURL must be set
 * before invoke is called.
 */
package com.galnelor.air.connect.client;

import com.galnelor.air.connect.filter.Request;
import com.galnelor.air.connect.filter.Response;
import com.galnelor.air.connect.filter.ServiceFilter;
import com.galnelor.air.connect.serialization.ObjectDeserializer;
import com.galnelor.air.connect.serialization.ObjectSerializer;
import com.galnelor.common.util.Check;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

public class Client
{
	private String requestURL;
	private int clientVersion;
	private String passwordDigest;
	private String clientIdentifier;
	
	/**
	 * Milliseconds, passed to URLConnection.setConnectTimeout; 10000 allows ten seconds to
	 * establish the connection.
	 */
	private int connectionTimeout = 10000;
	/**
	 * Milliseconds, passed as the read timeout, so 60000 lets each blocking read wait up to a
	 * minute; it does not bound the whole exchange.
	 */
	private int requestTimeout = 60000;
	
	public Client()
	{
		// Registers Request and Response with the class registry so this client can serialize
		// requests and deserialize responses.
		ServiceFilter.registerSerializable();
	}
	
	public String getRequestURL()
	{
		return requestURL;
	}
	
	public Client setRequestURL(String requestURL)
	{
		// The URL format itself is only parsed later, when sendRequest builds a URL from it.
		Check.argumentNotEmpty(requestURL, "requestURL");
		this.requestURL = requestURL;
		return this;
	}
	
	public int getClientVersion()
	{
		return clientVersion;
	}
	
	public Client setClientVersion(int clientVersion)
	{
		this.clientVersion = clientVersion;
		return this;
	}
	
	public String getPasswordDigest()
	{
		return passwordDigest;
	}
	
	public Client setPasswordDigest(String passwordDigest)
	{
		this.passwordDigest = passwordDigest;
		return this;
	}
	
	public String getClientIdentifier()
	{
		return clientIdentifier;
	}
	
	public Client setClientIdentifier(String clientIdentifier)
	{
		this.clientIdentifier = clientIdentifier;
		return this;
	}
	
	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}
	
	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}
	
	public void setRequestTimeout(int requestTimeout)
	{
		this.requestTimeout = requestTimeout;
	}
	
	public int getRequestTimeout()
	{
		return requestTimeout;
	}
	
	/**
	 * Serializes the whole request into memory before any connection is opened, so a serialization
	 * failure becomes a ClientRequestException without touching the network.
	 */
	private ByteArrayOutputStream serializeRequest(Request request)
		throws ClientException
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(stream);
		
		try
		{
			new ObjectSerializer(dataOutputStream).serialize(request);
			return stream;
		}
		catch (IOException e)
		{
			throw new ClientException.ClientRequestException("Couldn't serialize request", e);
		}
	}
	
	/**
	 * Performs one round trip and returns whatever object the reply deserializes to, cast to
	 * Response.
	 */
	private Response sendRequest(Request request)
		throws ClientException
	{
		ByteArrayOutputStream requestStream = serializeRequest(request);
		
		try
		{
			// A malformed URL or any I/O failure is caught by the generic catch below and becomes
			// a ClientRequestException.
			URL url = new URL(requestURL);
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(getConnectionTimeout());
			connection.setReadTimeout(getRequestTimeout());
			
			// Must be set before getOutputStream is called, otherwise the connection refuses to
			// give an output stream; for HTTP URLs, writing a body makes the request a POST.
			connection.setDoOutput(true);
			requestStream.writeTo(connection.getOutputStream());
			connection.getOutputStream().flush();
			connection.getOutputStream().close();
			
			// Start reading the result.
			ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
			
			// Reads the reply in 4096-byte chunks until end of stream, so the entire response is
			// held in memory before deserialization starts.
			byte[] buffer = new byte[4096];
			int numread;
			while ((numread = connection.getInputStream().read(buffer)) != -1)
			{
				responseBuffer.write(buffer, 0, numread);
			}
			
			connection.getInputStream().close();
			
			ByteArrayInputStream responseStream = new ByteArrayInputStream(responseBuffer.toByteArray());
			DataInputStream dataInputStream = new DataInputStream(responseStream);
			
			return (Response)new ObjectDeserializer(dataInputStream).deserialize();
		}
		catch (SocketTimeoutException e)
		{
			// SocketTimeoutException is an IOException, so this catch must stay ahead of the
			// generic one; connect and read timeouts both end here.
			throw new ClientException.ClientRequestTimeoutException("Timeout occured during request", e);
		}
		catch (Exception e)
		{
			throw new ClientException.ClientRequestException("Couldn't send request", e);
		}
	}
	
	/**
	 * Fails with IllegalStateException before any I/O when no URL has been set; varargs become a
	 * fixed-size list, which is empty when no parameters are given.
	 */
	public Object invoke(String serviceName, String methodName, Object... parameters)
		throws ClientException
	{
		if (requestURL == null)
			throw new IllegalStateException("RequestURL may not be null.");
		
		Request request = new Request();
		request.setClientIdentifier(getClientIdentifier());
		request.setClientVersion(getClientVersion());
		request.setMethodName(methodName);
		request.setParameters(Arrays.asList(parameters));
		request.setPasswordDigest(getPasswordDigest());
		request.setRequestURL(getRequestURL());
		request.setServiceName(serviceName);
		
		// Only a null Response is retried, up to three more times one second apart, for at most
		// four attempts; exceptions from sendRequest propagate at once without a retry.
		Response response = sendRequest(request);
		int retries = 3;
		while (response == null && (retries > 0))
		{
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				// ignored, the request is retried anyway
			}
			response = sendRequest(request);
			retries--;
		}

		// Maps each server state to the result or a matching exception; any state not listed falls
		// through to return null.
		switch (response.getState())
		{
			case OK:
				return response.getResult();
				
			case INVALID_PASSWORD:
				throw new ClientException.InvalidPasswordException(response.getErrorMessage());
				
			case SERVER_TOO_OLD:
				throw new ClientException.ServerTooOldException(response.getErrorMessage());
				
			case CLIENT_TOO_OLD:
				throw new ClientException.ClientTooOldException(response.getErrorMessage());
				
			case OTHER_ERROR:
				throw new ClientException.OtherErrorException(response.getErrorMessage());
				
			case UNHANDLED_EXCEPTION:
				throw new ClientException.UnhandledException(response.getErrorMessage(), response.getErrorReport());
		}

		return null;
	}
}
