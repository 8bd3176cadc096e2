package com.zentera.util.datastructures;

/**
 * Signals that the TimeOut has expired.
 *
 **/

public class TimeoutExpiredException extends Exception {

    /**
     * Thrown by SynchronizedQueue.GetAndWait(int) when the queue is still empty after waiting.
     */
    public TimeoutExpiredException() {}

    public TimeoutExpiredException(String ErrorMessage) {
	super(ErrorMessage);
    }
}
