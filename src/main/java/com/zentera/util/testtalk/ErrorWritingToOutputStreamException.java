/*
 * Package-private checked exception; PackedBufC.WriteToOutputStream wraps the text of any write
 * failure in it.
 */
package com.zentera.util.testtalk;

class ErrorWritingToOutputStreamException 
extends Exception {

	public ErrorWritingToOutputStreamException()
	{
		super();
	}


	public ErrorWritingToOutputStreamException( String ErrorMessage )
	{
		super( ErrorMessage );
	}
}
