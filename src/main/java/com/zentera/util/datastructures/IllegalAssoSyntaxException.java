package com.zentera.util.datastructures;

/**
 * An exception thrown by the AssociativeArrayC Class.
 * A method of this class will throw this exception when trying
 * to construct an associative array
 * from a string not following the associative string syntax.
 * The Syntax is : <#paramsint> (' <Key-len> <Key-Word> ' <Value-len> <Value> )+
 * <#of Keys>  : number of keys to follow
 * <key-len>   : the length of the key
 * <Key-Word>  : the name of the key
 * <value-len> : the length of the value
 * <Value>     : the Value of the key
 *  NOTE: a value of a key can be Empty but not "null"
 *
 * @see  AssociativeArrayC
 */
public class IllegalAssoSyntaxException extends Exception {

    /**
     * Thrown by AssociativeArrayC.FromString for any malformed or null input.
     */
    public IllegalAssoSyntaxException() {}

    public IllegalAssoSyntaxException(String ErrorMessage) {
	super(ErrorMessage);
    }
}
