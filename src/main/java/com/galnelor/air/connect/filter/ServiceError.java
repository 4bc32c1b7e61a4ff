/*
 * Runtime exception a service throws so its message returns as an OTHER_ERROR response.
 */
package com.galnelor.air.connect.filter;

import com.galnelor.common.util.Check;

public class ServiceError extends RuntimeException
{
	private static final long serialVersionUID = 1L;
	
	public ServiceError(String message)
	{
		super(message);
		
		Check.argumentNotEmpty(message, "message");
	}
}
