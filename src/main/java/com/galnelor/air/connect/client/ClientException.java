/*
 * Defines the checked exceptions that Client throws. Request-level failures such as serialization,
 * I/O and timeouts are ClientRequestException, and each error state a server Response can report
 * has its own subclass. Callers can catch the abstract base to handle all of them at once.
 */
package com.galnelor.air.connect.client;

public abstract class ClientException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ClientException()
	{
		super();
	}

	public ClientException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public ClientException(String message)
	{
		super(message);
	}

	public ClientException(Throwable cause)
	{
		super(cause);
	}

	public static class ClientRequestException extends ClientException
	{
		private static final long serialVersionUID = 1L;

		public ClientRequestException(String message, Throwable cause)
		{
			super(message, cause);
		}
	}

	/**
	 * Extends ClientRequestException, so a catch for request failures also receives timeouts.
	 */
	public static class ClientRequestTimeoutException extends ClientRequestException
	{
		private static final long serialVersionUID = 1L;

		public ClientRequestTimeoutException(String message, Throwable cause)
		{
			super(message, cause);
		}
	}

	public static class ClientTooOldException extends ClientException
	{
		private static final long serialVersionUID = 1L;

		public ClientTooOldException(String message)
		{
			super(message);
		}
	}

	public static class ServerTooOldException extends ClientException
	{
		private static final long serialVersionUID = 1L;

		public ServerTooOldException(String message)
		{
			super(message);
		}
	}

	public static class InvalidPasswordException extends ClientException
	{
		private static final long serialVersionUID = 1L;

		public InvalidPasswordException()
		{
			super();
		}

		public InvalidPasswordException(String message)
		{
			super(message);
		}
	}

	public static class OtherErrorException extends ClientException
	{
		private static final long serialVersionUID = 1L;

		public OtherErrorException(String message)
		{
			super(message);
		}
	}

	/**
	 * Carries the server-built error report, the message or class name followed by a stack trace,
	 * alongside the server's generic message.
	 */
	public static class UnhandledException extends ClientException
	{
		private static final long serialVersionUID = 1L;
		private final String errorReport;
		
		public UnhandledException(String message, String errorReport)
		{
			super(message);
			this.errorReport = errorReport;
		}
		
		public String getErrorReport()
		{
			return errorReport;
		}
	}
}
