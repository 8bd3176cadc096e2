/*
 * Checked exception created with or without a message text; the no-argument form leaves getMessage
 * returning null.
 */
package com.zentera.util.testtalk;

//=========================================================================
public class WrongAddressException extends Exception
//=========================================================================
{
	//Methods
	//--------
	public WrongAddressException()
	{}

	//-------------------------------------------------------------------------
	public WrongAddressException(String ErrorMessage)
	//-------------------------------------------------------------------------
	{
		// Hands the text to Exception, where getMessage returns it.
		super(ErrorMessage);
	}
}
