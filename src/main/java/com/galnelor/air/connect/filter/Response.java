/*
 * Result of a service call, sent back as air.connect.Response version 100: a state, the method's
 * return value, and an error message and report for failures. The state travels as its constant's
 * name and becomes the enum again when set on the field.
 */
package com.galnelor.air.connect.filter;

import com.galnelor.air.connect.serialization.Serializable;
import com.galnelor.air.connect.serialization.Serialized;

@Serializable(name = "air.connect.Response", version = 100)
public class Response
{
	public enum State
	{
		OK, INVALID_PASSWORD, SERVER_TOO_OLD, CLIENT_TOO_OLD, OTHER_ERROR, UNHANDLED_EXCEPTION
	}
	
	@Serialized
	private State state;
	
	@Serialized
	private Object result;
	
	@Serialized
	private String errorMessage;
	
	@Serialized
	private String errorReport;
	
	public State getState()
	{
		return state;
	}
	
	public void setState(State state)
	{
		this.state = state;
	}
	
	public Object getResult()
	{
		return result;
	}
	
	public void setResult(Object result)
	{
		this.result = result;
	}
	
	public String getErrorMessage()
	{
		return errorMessage;
	}
	
	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}
	
	public String getErrorReport()
	{
		return errorReport;
	}
	
	public void setErrorReport(String errorReport)
	{
		this.errorReport = errorReport;
	}
}
