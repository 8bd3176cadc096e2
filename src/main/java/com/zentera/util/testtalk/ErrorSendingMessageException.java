/*
 * Plain checked exception with an optional message; sendMessage declares it for callers.
 */
package com.zentera.util.testtalk;

public class ErrorSendingMessageException
extends Exception      
{
	public ErrorSendingMessageException()
	{
		super();
	}


	public ErrorSendingMessageException( String ErrorMessage )
	{
		super( ErrorMessage );
	}
}
