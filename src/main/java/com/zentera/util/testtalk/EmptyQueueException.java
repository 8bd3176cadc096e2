/*
 * Thrown by ClientC gets in place of the datastructures empty-queue exception.
 */
package com.zentera.util.testtalk;

public class EmptyQueueException 
extends Exception {

	public EmptyQueueException()
	{
		super();
	}


	public EmptyQueueException( String ErrorMessage )
	{
		super( ErrorMessage );
	}
}
