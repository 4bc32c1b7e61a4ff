/*
 * Checked exception with an optional message, so callers must catch or declare it.
 */
package com.galnelor.air.connect.filter;

public class PasswordException extends Exception
{
	private static final long serialVersionUID = 1L;
	
	public PasswordException()
	{
		super();
	}
	
	public PasswordException(String message)
	{
		super(message);
	}
}
