/*
 * Package-private checked exception; PackedBufC.ReadFromInputStream wraps the text of any read
 * failure in it.
 */
package com.zentera.util.testtalk;

class ErrorReadingFromInputStreamException 
extends Exception {

	public ErrorReadingFromInputStreamException()
	{
		super();
	}


	public ErrorReadingFromInputStreamException( String ErrorMessage )
	{
		super( ErrorMessage );
	}
}
