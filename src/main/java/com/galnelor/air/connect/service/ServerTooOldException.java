/*
 * Unchecked; ServiceRegistry throws it for an unknown service or method name.
 */
package com.galnelor.air.connect.service;

public class ServerTooOldException extends RuntimeException
{
	private static final long serialVersionUID = 1L;
	
	public ServerTooOldException(String message)
	{
		super(message);
	}
}
