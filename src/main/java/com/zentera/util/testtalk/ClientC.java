/*
 * Holds three message queues per client (data, control and ack) and sends put, get, clear and size
 * calls to one of them by a queue-type byte matched against TestTalkConstants; any other byte
 * raises WrongQueueTypeException. Gets can poll, wait without limit, or wait with a timeout, and
 * the datastructures package's empty and timeout exceptions are rethrown as this package's own
 * types with the same message.
 */
package com.zentera.util.testtalk;

import com.zentera.util.datastructures.SynchronizedQueue;

//
// A client queue, containing references to message queues.
// Queue types: 0 = data, 1 = control, 2 = ack.
//
class ClientC
{
	/**
	 * Each client owns its three queues, and messages reach one of them only through the
	 * queue-type switches below.
	 */
	private SynchronizedQueue DataQ 	= new SynchronizedQueue();
	private SynchronizedQueue AckQ	 	= new SynchronizedQueue();
	private SynchronizedQueue ControlQ 	= new SynchronizedQueue();

	protected void PutMessageInClientQueue(byte QueueType, MessageC Message) 
		throws WrongQueueTypeException
	{
		switch (QueueType) {
			case TestTalkConstants.DATAQ : {
				DataQ.Put(Message);
				break;
			}
			case TestTalkConstants.CONTROLQ : {
				ControlQ.Put(Message);
				break;
			}
			case TestTalkConstants.ACKQ : {
				AckQ.Put(Message);
				break;
			}
			default : {
				throw new WrongQueueTypeException();
			}
		}
	}


	/**
	 * Wait false polls with Get; Wait true with a negative timeout uses the untimed GetAndWait,
	 * otherwise it waits with that many milliseconds as the limit. For example Wait true with 0
	 * goes to GetAndWait(0), not to the untimed wait.
	 */
	protected MessageC GetMessageFromClientQueue
							(byte QueueType, boolean Wait, int TimeoutInMiliSeconds) 
		throws TimeoutExpiredException, EmptyQueueException, WrongQueueTypeException
	{
		try {
			switch (QueueType) {
			
				case TestTalkConstants.DATAQ : {
					if (Wait) {
						if (TimeoutInMiliSeconds < 0) { 
							return (MessageC) DataQ.GetAndWait();
						}
						else {
							return (MessageC) DataQ.GetAndWait(TimeoutInMiliSeconds);
						}
					}
					else {
						return (MessageC) DataQ.Get();
					}
				}
				
				case TestTalkConstants.CONTROLQ : {
					if (Wait) {
						if (TimeoutInMiliSeconds < 0) { 
							return (MessageC) ControlQ.GetAndWait();
						}
						else {
							return (MessageC) ControlQ.GetAndWait(TimeoutInMiliSeconds);
						}
					}
					else {
						return (MessageC) ControlQ.Get();
					}
				}
				
				case TestTalkConstants.ACKQ : {
					if (Wait) {
						if (TimeoutInMiliSeconds < 0) { 
							return (MessageC) AckQ.GetAndWait();
						}
						else {
							return (MessageC) AckQ.GetAndWait(TimeoutInMiliSeconds);
						}
					}
					else {
						return (MessageC) AckQ.Get();
					}
				}
				
				default : {
					throw new WrongQueueTypeException();
				}
			}
		}
		catch (com.zentera.util.datastructures.EmptyQueueException e) {
			throw new EmptyQueueException(e.getMessage());
		} 
		catch (com.zentera.util.datastructures.TimeoutExpiredException e) {
			throw new TimeoutExpiredException(e.getMessage());
		}			

	}

	/**
	 * Empties only the selected queue; the other two keep their messages.
	 */
	protected void ClearQueue(byte QueueType) throws WrongQueueTypeException
	{
		switch (QueueType) {
			case TestTalkConstants.DATAQ : {
				DataQ.clear();
				break;
			}
			case TestTalkConstants.CONTROLQ : {
				ControlQ.clear();
				break;
			}
			case TestTalkConstants.ACKQ : {
				AckQ.clear();
				break;
			}
			default : {
				throw new WrongQueueTypeException();
			}
		}
	}
	
	
	protected int QueueSize(byte QueueType) throws WrongQueueTypeException
	{
		switch (QueueType) {
			case TestTalkConstants.DATAQ : {
				return DataQ.Size();
			}
			case TestTalkConstants.CONTROLQ : {
				return ControlQ.Size();
			}
			case TestTalkConstants.ACKQ : {
				return AckQ.Size();
			}
			default : {
				throw new WrongQueueTypeException();
			}
		}
	}


}
