/*
 * Plain checked exception with an optional message; it adds no fields or behaviour.
 */
package com.zentera.util.testtalk;

public class CouldNotListenOnPortException
extends Exception {
        public CouldNotListenOnPortException()
        {
                super();
        }


        public CouldNotListenOnPortException( String ErrorMessage )
        {
                super( ErrorMessage );
        }
}
