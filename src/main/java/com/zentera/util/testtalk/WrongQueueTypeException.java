/*
 * Checked exception visible only inside this package, created with or without a message text.
 */
package com.zentera.util.testtalk;

//=========================================================================
class WrongQueueTypeException extends Exception
//=========================================================================
{
	//Methods
	//--------
	public WrongQueueTypeException()
	{}

	//-------------------------------------------------------------------------
	public WrongQueueTypeException(String ErrorMessage)
	//-------------------------------------------------------------------------
	{
		// Hands the text to Exception, where getMessage returns it.
		super(ErrorMessage);
	}
}
