package com.zentera.util.datastructures;

/**
 * Signals that the queue is empty.
 */
public class EmptyQueueException extends Exception {

    /**
     * Thrown by Queue.get and Queue.peek on an empty queue.
     */
    public EmptyQueueException() {}

    public EmptyQueueException(String ErrorMessage) {
	super(ErrorMessage);
    }
}
