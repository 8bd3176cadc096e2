/*
 * Plain checked exception with an optional message, declared by the NetKernelMessageHandler init
 * methods.
 */
package com.zentera.util.testtalk;

public class ErrorLocatingLocalHostAddressException 
extends Exception
{
	public ErrorLocatingLocalHostAddressException()
	{
		super();
	}


	public ErrorLocatingLocalHostAddressException( String ErrorMessage )
	{
		super( ErrorMessage );
	}
}
