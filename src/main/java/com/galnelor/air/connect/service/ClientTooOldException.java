/*
 * Unchecked; ServiceRegistry throws it when every service version exceeds the client's.
 */
package com.galnelor.air.connect.service;

public class ClientTooOldException extends RuntimeException
{
	private static final long serialVersionUID = 1L;
	
	public ClientTooOldException(String message)
	{
		super(message);
	}
}
