package com.zentera.util.datastructures;

import java.util.Vector;

/**
 * This class models a first-in-first-out (FIFO) queue of obejcts.
 * Items are queued at the end of the queue and leave from its beginning.
 * The operations supported by the queue are : <br><ul>
 * <li> queuing an item to the queue,
 * <li> queuing an item to the top of the queue,
 * <li> getting an item from the queue,
 * <li> peeking into the queue to see what will get out next.
 * </ul>
 *
 * @see SynchronizedQueue
 */

public class Queue extends Vector {

  /**
   * Queues up an item and returns it.
   *
   * @return        The queued item
   *
   */
  public Object put(Object item) {
	// Appends at the tail, so items leave in the order they were put.
	addElement(item);
	return item;
  }

  /**
   * Queues item at the TOP of the queue
   *
   * @param     Item to queue up on the top of the queue
   * @return    The item we queued on the top of the queue
   *
   * @see #put
   *
   */
  public Object putOnTop( Object item) {
	// Inserting at index 0 shifts every other element, so the cost grows with queue length.
	insertElementAt(item, 0);
	return item;
  }

  /**
   * Gets the item out of the queue
   *
   * @return    the item out of the queue.
   * @throws  EmptyQueueException    if the queue is empty.
   *
   * @see #peek
   *
   */
  public Object get() throws EmptyQueueException{
	try {
	  // Peek throws on empty before anything is removed, so a failed get leaves the queue
	  // unchanged.
	  Object obj = peek();
	  // Removing the head shifts all remaining elements down by one.
	  removeElementAt(0);
	  return obj;
	} catch (EmptyQueueException e) {
	  throw  e;
	}
  }

  /**
   * Looks at the item that will be the next one out of the queue
   *
   * @return                    The object that's going out of the queue.
   * @throws  EmptyQueueException    if the queue is empty.
   *
   * @see #get
   *
   */
  public Object peek() throws EmptyQueueException{
	int             len = size();

	if (len == 0)
	  throw new EmptyQueueException();
	else
	  return elementAt(0);
  }

  /**
   * Tests if the queue is empty
   *
   * @return    true if the queue is empty;
   *                 false otherwise.
   *
   */
  public boolean empty() {
	return size() == 0;
  }

  /**
   * Returns the 0-based position where the object is on this queue.
   *
   * @param o   Desired component
   *
   * @return    index of the object from the beginning of the queue,
   *              or -1 if it is not found.
   *
   */
  public int search(Object o) {
	// Compares with equals, so the first equal element is found, not necessarily the same
	// instance.
	int  i = indexOf(o, 0);
	return i >= 0 ? i : -1;
  }

  /**
   * Empties the queue
   *
   */
  public void clear() {
	// Overrides Vector.clear with the same effect.
	removeAllElements();
  }
}
