package com.zentera.util.testtalk;

/**
 * A named endpoint on one TestTalkC; messages live in queues held by the TestTalk, not in this
 * object.
 */
public class TestTalkClientC extends Thread {
   /*
	* TestTalk handle of this client. The two channels of each exist inside TestTalk.
	*/
   private TestTalkC TestTalk;

   /*
	* symbolic name of this client
	*/
   private String MyClientName;

   /*
	* channel number ( 2 )
	*/
   public static byte ACKQ = TestTalkConstants.ACKQ;

   /*
	* channel number ( 0 )
	*/
   public static byte DATAC = TestTalkConstants.DATAQ;

   /*
	* constructor for the client
	*/
   public TestTalkClientC( TestTalkC testtalk) {
		// Not registered yet: NetInit must run before the other Net* methods, which look the
		// client up by MyClientName.
		TestTalk = testtalk;
   }

   /*
	* inits the client
	* @param ClientName Symbolic name for this client.
	*/
   public void NetInit( String ClientName) {
		// Registration comes first, then the name is kept for later lookups.
		TestTalk.NetInit( ClientName);
		MyClientName = ClientName;
   }

   /*
	* terminates the client
	*/
   public void NetTerminate() {
		TestTalk.NetTerminate( MyClientName);
   }

   /*
	* returns information about itself
	* @return string symbolic name of itself and host:port of its TestTalk
	*/
   public String NetWhoAmI() {
		return MyClientName + "@" + NetLocalHost() + ":" + NetLocalPort();
   }

   /*
	* gets the local address of the PC on which Client is being executed
	*/
   public String NetLocalHost() {
        return TestTalk.NetLocalHost();
   }

   /*
	* gets the local port used by the TestTalk of the Client
	*/
   public int NetLocalPort() {
        return TestTalk.NetLocalPort();
   }

   /*
	* returns the symbolic name of itself
	*/
   public String NetClientName() {
   		return MyClientName;
   }

   /*
	* clears all the DATA messages of ASYNC queue
	*/
   public void NetClearMessagesQueue() {
        // Returns null for this client once NetTerminate has run or before NetInit.
        ClientC Client = TestTalk.ClientObjectOf( MyClientName);
        try {
           Client.ClearQueue( TestTalkConstants.DATAQ);
        }
        catch ( WrongQueueTypeException e) { }
   }

   /*
 	* clears all the ACK messages of ASYNC queue
 	*/
    public void NetClearAckMessagesQueue() {
        ClientC Client = TestTalk.ClientObjectOf( MyClientName);
        try {
           Client.ClearQueue( TestTalkConstants.ACKQ);
        }
        catch ( WrongQueueTypeException e) { }
    }

   /*
    * gets the number of INCOMMING DATA messages
    */
    public int NetMessagesQueueSize() {
        ClientC Client = TestTalk.ClientObjectOf( MyClientName);
        try {
           return ( Client.QueueSize( TestTalkConstants.DATAQ));
        }
        catch ( WrongQueueTypeException e) {
           // -1 means wrong queue type, distinct from 0 for an empty queue.
           return ( -1);
        }
    }

    /*
     * gets the number of INCOMMING ACK messages
     */
     public int NetAckMessagesQueueSize() {
         ClientC Client = TestTalk.ClientObjectOf( MyClientName);
         try {
            return ( Client.QueueSize( TestTalkConstants.ACKQ));
         }
         catch ( WrongQueueTypeException e) {
            return ( -1);
         }
     }

   /*
    * blocks the client infinitely until a data  message arrives.
    * @return result message received
    */
    public String NetWaitMessage() {
        try {
            // Also returns null when the wait ends on an empty or wrong queue, not only on the
            // impossible timeout.
            return ( NetWaitMessage(-1));
        }

        /*
        * this will not happen because when wait for -1 milisec there is no timeout!
        */
        catch ( TimeoutExpiredException e) { }
        return ( null);
     }

  	/*
	* waits for next DATA message in a BLOCKING manner (like WaitMessage for parallel port)
	* @param TimeoutInMiliSeconds tells how many milli-seconds to wait (-1 to wait indefinitely)
	* @throws TimeoutExpiredException when timeout expires
	* @return returns the text of the message
	*/
   public String NetWaitMessage( int TimeoutInMiliSeconds) throws TimeoutExpiredException {
      return ( TestTalk.NetWaitMessage( MyClientName, TimeoutInMiliSeconds));
   }

   /*
	* fetches next message in a NONE-BLOCKING manner (like Fetch for parallel port)
	* @return returns the text of the message
	*/
   public String NetFetchMessage() throws EmptyQueueException {
      return ( TestTalk.NetFetchMessage( MyClientName));
   }


   /*
	* blocks the client infinitely until an ACK message arrives.
	* @return result message recieved
	*/
   public String NetWaitAckMessage() {
        try {
            	return ( NetWaitAckMessage(-1));
        }

        /*
        * this will not happen because when wait for -1 milisec there is no timeout!
        */
        catch ( TimeoutExpiredException e) { }
        return ( null);
   }

   /*
	* waits for next ACK message in a BLOCKING manner
	* @param TimeoutInMiliSeconds tells how many milli-seconds to wait (-1 to wait indefinitely)
	* @throws TimeoutExpiredException when timeout expires
	* @return returns the text of the message
	*/
   public String NetWaitAckMessage( int TimeoutInMiliSeconds) throws TimeoutExpiredException {
      return ( TestTalk.NetWaitAckMessage( MyClientName, TimeoutInMiliSeconds));
   }

   /*
	* fetches next ACK message in a NONE-BLOCKING manner
	* @return returns the text of the message
	*/
   public String NetFetchAckMessage() throws EmptyQueueException {
      return ( TestTalk.NetFetchAckMessage( MyClientName));
   }

   /*
    * sends message to destination
	* @param Data data to send
	* @param Address destination address
	* @param RetryTimes number of times to retry
	*/
	public void NetSendMessage( String Data, String Address, int RetryTimes) throws ErrorSendingMessageException, WrongAddressException {
        // RetryTimes 2 gives up to 3 attempts with no delay between them; 0 gives one; a negative
        // value makes no attempt and throws this default exception. WrongAddressException is not
        // retried.
        ErrorSendingMessageException er = new ErrorSendingMessageException();
        
        for ( int i = 0; i < RetryTimes + 1; i++) {
        	try {
        	    TestTalk.NetSendMessage( MyClientName, Data, Address);
            }
            catch ( ErrorSendingMessageException e) {
                er = e;
        	    continue;
            }
            return;
        }

       	throw er;
	}

   /*
	* sends ack message to destination
	* @param Data data to send
	* @param Address destination address
	* @param RetryTimes number of times to retry
	*/
	public void NetSendAckMessage( String Data, String Address, int RetryTimes) throws ErrorSendingMessageException, WrongAddressException {
	    // Same attempt count rules as NetSendMessage.
	    ErrorSendingMessageException er = new ErrorSendingMessageException();
	    
	    for ( int i = 0; i < RetryTimes + 1; i++) {
	    	try {
	    	   TestTalk.NetSendAckMessage( MyClientName, Data, Address);
	    	}
	    	catch ( ErrorSendingMessageException e) {
	    	    er = e;
	    	    continue;
	    	}
	    	
	    	return;
	   }
	   
	   throw er;
	}
	
	   /*
	    * check for remote TestTalk connection failure somewhere and sends notification MessageC if needed to client
	   */
	   public void NetNotifyOnConnectionFail(
	                                          String CheckAddress,
	                                          boolean CheckAbnormalExit,
	                                          String DataToBeSent,
	                                          String TargetAddress,
	                                          byte QueueType) {
	       
	       TestTalk.NetNotifyOnConnectionFail( CheckAddress,
	                                    CheckAbnormalExit,
	                                    DataToBeSent, 
	                                    TargetAddress,
	                                    QueueType);
	   }
	
	   
	   
	   public void NetNormalExitTestTalk() {
		    
		    TestTalk.NetNormalExitTestTalk();	   	
	   }
	   
	   
	   
	   /**
	    * Serves the internal client: it drains its ACK queue forever and reacts only to "Normal
	    * Exit" messages.
	    */
	   public void run() {
	   	  String message;
	   	  while ( true) {
	   	      message = NetWaitAckMessage();
	   	  	
	   	      // The prefix must match exactly the text built in TestTalkC.NetNormalExitTestTalk;
	   	      // the rest is the sender's "host:port".
	   	      if ( message.startsWith("Normal Exit : ") == true) {
	   	      	TestTalk.NetNormalExitTestTalk( message.substring("Normal Exit : ".length()));
	   	      }
	   	  }
	   }
}
