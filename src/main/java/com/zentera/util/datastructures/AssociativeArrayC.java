package com.zentera.util.datastructures;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The AssociativeArrayC is an associative array of string keys and values.
 * The implementation transforms the key-value pairs into a string, and V.V.
 *
 **/

public class AssociativeArrayC extends Hashtable {

  /**
   * Return this associative array as a single string
   *
   * @return    This Associative array as a single string, or null when empty
   *
   */
  public String toString() {
	// Delegates so that an empty array prints as null rather than as the inherited Hashtable form.
	return ToString();
  }

  public String ToString() {
	if (this.size() == 0)
	  return null;

	// Output starts with the pair count; two pairs {a=x, bc=""} give "2 '1 a '1 x '2 bc '0 " in
	// hashtable order.
	String AssoString = String.valueOf(this.size());
	
	for (Enumeration Keys = this.keys(); Keys.hasMoreElements() ;) {
	  String Key = (String)Keys.nextElement();
	  String Value = (String)this.get(Key);
	  // Lengths let keys and values contain spaces or quotes; a null value is impossible because
	  // Hashtable rejects null.
	  AssoString += " '" + Key.length() + " " + Key + " '" + 
					Value.length() + " " + Value;
	  }

	return AssoString;
  }

  /**
   * Reconstructs an Associative array from a single string
   *
   * @throws IllegalAssoSyntaxException    thrown when incorrect string format
   *
   */
  public void  FromString(String AssoString)
					throws IllegalAssoSyntaxException {

	// Clears first, so a parse that fails partway leaves only the pairs read before the failure.
	this.Reset();

	try {
	  int     fromindex,
			  toindex;

	  fromindex = 0;
	  toindex = AssoString.indexOf(" ", fromindex);
	  String numargsStr = AssoString.substring(fromindex, toindex);
	  // The count must be followed by a space, otherwise indexOf returns -1 and substring throws.
	  int numargs = Integer.parseInt(numargsStr);

	  fromindex = toindex;

	  for (int i=0; i < numargs; i++) {
	  
		String    Temp = AssoString.substring(fromindex, fromindex+2);
		int        len;

		if (! Temp.equals(" '"))
		  throw new IllegalAssoSyntaxException("Input String : " + AssoString);

		fromindex += 2;
		toindex = AssoString.indexOf(" ", fromindex);
		
		// Length is read up to the next space, so the key itself may contain spaces.
		len = Integer.parseInt(AssoString.substring(fromindex, toindex));

		fromindex = toindex + 1;
		
		// Exactly len characters are taken; a short string makes substring throw, which becomes a
		// syntax exception.
		String  Key = AssoString.substring(fromindex, fromindex + len);
		fromindex += len;
		
		Temp = AssoString.substring(fromindex, fromindex+2);
		
		if (! Temp.equals(" '"))
		  throw new IllegalAssoSyntaxException("Input String : " + AssoString);

		fromindex += 2;
		toindex = AssoString.indexOf(" ", fromindex);
		
		len = Integer.parseInt(AssoString.substring(fromindex, toindex));

		fromindex = toindex + 1;
		
		String  Value = AssoString.substring(fromindex, fromindex + len);
		
		// A repeated key overwrites the earlier value, so the size may end below numargs.
		this.AddCouple(Key, Value);
		
		fromindex += len;
	  }
	} catch (Exception e) {
	  // Any runtime failure, including a null input string or a bad number, is reported as a
	  // syntax error.
	  throw new IllegalAssoSyntaxException("Input String : " + AssoString);
	}
  }

  /**
   * Returns Value of a Key
   *
   * @param Key    Key of desired value in this associative array
   *
   * @return       The value
   *
   * @throws AssoKeyDoesNotExistException    When key does not exist
   *
   * @see #AddCouple
   *
   */
  public String GetValueOfParameter(String Key)
					throws AssoKeyDoesNotExistException {

	String Value = (String)this.get(Key);

	// Null means absent, since Hashtable never stores null values.
	if (Value == null)
	  throw new AssoKeyDoesNotExistException("Key : " + Key +
	  										 "  does not exist in " + this.ToString());
	else
	  return Value;
  }

  /**
   * Add another values into collection
   *
   * @param Key      Key of the pair
   * @param Value    Value of the pair
   *
   * @see #GetValueOfParameter
   *
   */
  public void AddCouple(String Key, String Value) {
	this.put(Key, Value);
  }

  /**
   * Adds another array value
   *
   * @param Key       Key
   * @param Value     Value
   * @param Index     Index
   *
   */
  public void AddArrayCouple(String Key, String Value, int Index) {
	// The index is appended as decimal text, so ("item", v, 3) stores under "item3".
	Key  += Index;
	this.AddCouple(Key, Value);
  }

  /**
   * Returns true when another given key exists in this list
   *
   * @param Key    A key
   *
   * @return       True if key exists, false otherwise
   *
   */
  public boolean KeyExists(String Key) {
   try {
	 // Relies on the exception for absence; a null key makes Hashtable throw NullPointerException
	 // instead.
	 this.GetValueOfParameter(Key);
   } catch (AssoKeyDoesNotExistException e) {
	 return false;
   }
   return true;
  }

  /**
   * *set* this list to empty.
   */
  public void Reset() {
	this.clear();
  }
}
