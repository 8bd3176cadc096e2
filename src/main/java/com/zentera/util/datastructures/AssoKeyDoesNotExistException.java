package com.zentera.util.datastructures;

/**
 * A exception Thrown by the AssociativeArrayC Class
 * a method in this class will throw this exeption
 * when trying to get an un exisiting value of a given key
 * (meaning there is no corresponding value)
 * 
 * @see AssociativeArrayC
 *
 **/

public class AssoKeyDoesNotExistException extends Exception {

    /**
     * Thrown by GetValueOfParameter when the key has no stored value.
     */
    public AssoKeyDoesNotExistException() {}

    public AssoKeyDoesNotExistException(String ErrorMessage) {
		super(ErrorMessage);
    }
}
