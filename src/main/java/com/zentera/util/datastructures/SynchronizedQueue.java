package com.zentera.util.datastructures;

/**
 * This class models a synchronized queue of objects.
 * Locking is enabled with the "synchronized" word.
 * The synchronized methods are the ones which issue wait() and notify().
 *
 * @see Queue
 * @see TimeoutExpiredException
 *
 */
public class SynchronizedQueue {

  private Queue SynchQueue = new Queue();

  /**
   * Frees up space
   *
   */
  public synchronized void clear() {
	SynchQueue.clear();
  }

  /**
   *  Puts an object onto our synchronized queue and give a notification to the next thread
   *  waiting on this queue.
   *
   *  @param    item Object to queue.
   *
   */
  public synchronized void Put(Object item) {
	// Every put notifies, so each queued item wakes one waiter.
	SynchQueue.put(item);
	notify();
  }

  /**
   * Puts an object on top of our queue.
   *
   * @param item Object to queue on top.
   *
   */
  public synchronized void PutOnTop(Object item) {
	SynchQueue.putOnTop(item);
	notify();
  }

  /**
   * Get Data from queue.
   *
   * @throws EmptyQueueException Forwards inner Queue exception.
   *
   * @see  Queue
   *
   */
  public synchronized Object Get() throws EmptyQueueException {
	// Throws EmptyQueueException rather than blocking when empty.
	return SynchQueue.get();
  }

  /**
   * Get data from queue, and if it is empty - wait until the arrival of data.
   *
   * @return Object in queue, or null if none is available after waking up.
   *
   */
  public Object GetAndWait() {
	// This check and the Get are separate locks, so another thread may empty the queue in between;
	// null is then returned.
	if (this.Size() > 0) {
	  try{
		return this.Get();
	  } catch (EmptyQueueException e){
		return null;
	  }
	}

	synchronized (this) {
	  // The wait is not in a loop, so a spurious wakeup or a competing consumer can yield null.
	  if (this.Size() == 0)
		try{wait();} catch (InterruptedException e){Thread.currentThread().interrupt();}
	}

	try {
	  return this.Get();
	} catch (EmptyQueueException e) {
	  return null;
	}
  }

  /**
   * Get data from queue
   * and if it is empty - wait the given time for the arrival of data.
   *
   * @param TimeoutInMiliSeconds In miliseconds.
   *
   * @return object in queue.
   *
   * @exception TimeoutExpiredException Timed out without arrival of data.
   *
   */
  public Object GetAndWait(int TimeoutInMiliSeconds)
						throws TimeoutExpiredException{

	if (this.Size() > 0) {
	  try{
		return this.Get();
	  } catch (EmptyQueueException e) {
		return null;
	  }
	}

	synchronized (this) {
	  if (this.Size() == 0)
		try {wait(TimeoutInMiliSeconds);} catch (InterruptedException e) {Thread.currentThread().interrupt();}
	}

	// Reached on timeout, interrupt or notify; only an empty queue counts as a timeout.
	if (this.Size() > 0) {
	  try{
		return this.Get();
	  } catch (EmptyQueueException e) {
		return null;
	  }
	} else
		throw new TimeoutExpiredException();

	}

  /**
   * Get size of queue.
   *
   * @return Size of queue.
   *
   */
  public synchronized int Size() {
	return SynchQueue.size();
  }
}
