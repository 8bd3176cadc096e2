package com.zentera.util.testtalk;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A TestTalk is equivalent to a QUEUED-Server-Thread in LowLevelServer. Using this a program can do the following :
 * 1) Communicate with other clients in the same TestTalk.<br>
 * 2) Communicate with other clients in different TestTalkes (iff logged in to external level).<br>
 * 3) Listen to others. Other programs (of different TestTalk) can send message to this TestTalk.
 * <p>
 * When a TestTalk is created a new thread is created for listening to others.
 **/

public class TestTalkC extends Thread {
    /**
     * Port asked for by the caller; 0 means the system picks one, and LocalPort then holds the
     * port actually bound.
     */
    private int UserLocalPort;
    private int LocalPort;
    private String LocalHost = "";

    private TestTalkClientC TestTalkInternalClient;

    /**
     * Keyed by client name; a second RegisterClient with the same name replaces the first entry.
     */
    private Hashtable LocalTestTalkConnectedClients = new Hashtable();
    /**
     * Keyed by "host:port" strings such as "hostA:9000"; lookups must build the key the same way
     * to find a connection.
     */
    private Hashtable ConnectedTestTalks = new Hashtable();

    private ServerSocket Soc;

    private Log log = LogFactory.getLog(getClass());

    /**
     * Listens for other TestTalks on DEFAULT_PORT (9000) and waits 20000 ms for a remote send to
     * be answered.
     */
    public TestTalkC(boolean DebugMode) throws ErrorLocatingLocalHostAddressException, CouldNotListenOnPortException {

        //TestTalkCInit the TestTalk with its default port 'DEFAULT_PORT' and a 20000 ms timeout.
        TestTalkCInit(TestTalkConstants.DEFAULT_PORT, true, DebugMode, 20000);
    }

    /**
     * @param Port the port that the testtalk will listen to others on it.
     * @param CommunicationWithExternalClients if the testtalk will listen on port to others to communicate with it or not.
     * @param DebugMode turnes on/off debuging messages
     **/
    public TestTalkC(int Port, boolean CommunicationWithExternalClients, boolean DebugMode, int SendingTimeout)
        throws ErrorLocatingLocalHostAddressException, CouldNotListenOnPortException {
        TestTalkCInit(Port, CommunicationWithExternalClients, DebugMode, SendingTimeout);
    }

    /**
     * Initialization done at constructor
     **/
    private void TestTalkCInit(
                int port,
                boolean CommunicationWithExternalClients,
                boolean DebugMode,
                int SendingTimeout)
        throws ErrorLocatingLocalHostAddressException, CouldNotListenOnPortException {

        UserLocalPort = port;

        // Static field: every TestTalkC in the JVM shares it, so the last constructor to run
        // decides the value for all of them.
        TestTalkConstants.DEBUG_MODE = DebugMode;

        // Also static and shared; remote sends in every instance wait this long for their control
        // reply.
        TestTalkConstants.TIMEOUT_IN_MILISECONDS = SendingTimeout;

        //The LocalHost is kept as a dotted string built from the default local address.

        try {
            InetAddress LocalInetAddress = InetAddress.getLocalHost();
            byte[] IPArray = LocalInetAddress.getAddress();
            //We assume that IP is always 4 parts ( bytes )

            for (int i = 0; i < 4; i++) {
                // The mask turns a signed byte into 0..255, e.g. byte -64 becomes 192; bytes
                // 10,0,0,5 give "10.0.0.5." before the trailing dot is cut.
                LocalHost = LocalHost + (IPArray[i] & 0xff) + ".";
            }

            LocalHost = LocalHost.substring( 0, LocalHost.length() - 1);

            // Created inside this try, so a failure starting the internal client is also reported
            // as ErrorLocatingLocalHostAddressException. It registers as "TestTalkInternalClient"
            // and its thread handles "Normal Exit" ACK messages.
            TestTalkInternalClient = new TestTalkClientC(this);
            TestTalkInternalClient.NetInit("TestTalkInternalClient");
            TestTalkInternalClient.start();
        }
        catch (Exception e) {
            throw new ErrorLocatingLocalHostAddressException("" + e);
        }

        //Now LocalHost contents are ok.

        if (UserLocalPort != 0) {
            try {
                // The socket is bound even when CommunicationWithExternalClients is false; only
                // the accept thread is skipped.
                Soc = new ServerSocket( UserLocalPort);
            }
            catch (Exception e) {
                throw new CouldNotListenOnPortException("Port : " + UserLocalPort + " " + e);
            }

            LocalPort = UserLocalPort;
        }
        //  Port 0 lets the system pick a free port, so read back
        //  the port that was assigned to the ServerSocket
        else {
            try {
                Soc = new ServerSocket( UserLocalPort);
            }
            catch (Exception e) {
                throw new CouldNotListenOnPortException("Port : " + UserLocalPort + " " + e);
            }

            LocalPort = Soc.getLocalPort();
        }

        // Without this thread no incoming connection is ever accepted; outgoing sends still work.
        if ( CommunicationWithExternalClients) {
            start();
        }
    }

    /**
     * inits TestTalk level network, at this level socket and port do not exist
     **/
    protected void NetInit( String Name) {
        // Registers a queue holder under Name; at this level there is no socket or port per
        // client.
        ClientC Client = new ClientC();
        RegisterClient( Name, Client);
    }


    /**
     * terminates TestTalk level network, at this level socket and port do not exist
     **/
    protected void NetTerminate( String Name) {
        UnregisterClient( Name);
    }

    /**
     * gets the local address of this PC
     * @return returns the local address of this PC
     **/
    protected String NetLocalHost() {
        return LocalHost;
    }

    /**
     * gets the port used by this TestTalk
     * @return returns the local port number of this TestTalk
     **/
    protected int NetLocalPort() {
        return LocalPort;
    }

    /**
     * fetches next DATA message from channel 0(zero) in a NON-BLOCKING manner (like FetchMessage for parallel port)
     * @param MyClientName The name of the client fetching the message
     * @return returns the text of the message
    */
    protected String NetFetchMessage( String MyClientName) throws EmptyQueueException {
        return (NetFetchMessageInternal( TestTalkConstants.DATAQ, MyClientName));
    }
    
    /**
     * fetches next ACK message from channel 2(two) in a NON-BLOCKING manner (like FetchMessage for parallel port)
     * @param MyClientName The name of the client fetching the message
     * @return returns the text of the message
    */
    protected String NetFetchAckMessage( String MyClientName) throws EmptyQueueException {
        return (NetFetchMessageInternal( TestTalkConstants.ACKQ, MyClientName));
    }
    
    /**
     * MyClientName must be registered. Timeout and wrong queue type give null; an empty queue
     * surfaces as EmptyQueueException.
     */
    private String NetFetchMessageInternal( byte QueueType, String MyClientName) throws EmptyQueueException {
        ClientC Client = ClientObjectOf( MyClientName);
        MessageC Message = null;

           
         try {
            Message = Client.GetMessageFromClientQueue( QueueType, false, 0);
         }
         catch ( TimeoutExpiredException e) {
            return ( null);
         }
         catch ( WrongQueueTypeException e) {
         	return ( null);
         }

         return Message.Data;
    }

    /**
     * waits for next DATA message from channel 0(zero) in a BLOCKING manner (like WaitMessage for parallel port)
     * @param MyClientName The name of the client to wait the message
     * @param TimeoutInMiliSeconds tells how many milli-seconds to wait (-1 to wait indefinitely)
     * @throws TimeoutExpiredException when timeout expires
     * @return returns the text of the message
    */

    protected String NetWaitMessage( String MyClientName, int TimeoutInMiliSeconds) throws TimeoutExpiredException {
        return ( NetWaitMessageInternal( TestTalkConstants.DATAQ, MyClientName, TimeoutInMiliSeconds));
    }

    /**
     * waits for next ACK message from channel 2(two) in a BLOCKING manner
     * @param MyClientName The name of the client to wait the message
     * @param TimeoutInMiliSeconds tells how many milli-seconds to wait (-1 to wait indefinitely)
     * @throws TimeoutExpiredException when timeout expires
     * @return returns the text of the message
    */

    protected String NetWaitAckMessage( String MyClientName, int TimeoutInMiliSeconds) throws TimeoutExpiredException {
        return ( NetWaitMessageInternal( TestTalkConstants.ACKQ, MyClientName, TimeoutInMiliSeconds));
    }
    
    /**
     * MyClientName must be registered. Empty queue and wrong queue type give null, while a timeout
     * propagates as TimeoutExpiredException.
     */
    private String NetWaitMessageInternal( byte QueueType, String MyClientName, int TimeoutInMiliSeconds) throws TimeoutExpiredException {
        ClientC Client = ClientObjectOf( MyClientName);
        MessageC Message = null;

        try {
           Message = Client.GetMessageFromClientQueue( QueueType, true, TimeoutInMiliSeconds);
         }
         catch ( WrongQueueTypeException e) {
         	return ( null);
         }
         catch ( EmptyQueueException e) {
        	return ( null);
         }

        return ( Message.Data);
    }


    /**
     * Send a message to Target Client, Target can be either a local or a remote Client.
     *
     * @param FromClient the TestTalk client that sends data,
     *      this is needed to pass it as the value of FromClient
     *      on message that this method sends.
     * @param Data the data to be sent
     * @param Address the target address where the message should be sent . can be in both formats like client or client@203.0.113.5:3000
     */
    protected void NetSendMessage( String FromClient, String Data, String Address)
        throws ErrorSendingMessageException, WrongAddressException {

        NetSendMessageInternal( FromClient, TestTalkConstants.DATAQ, Data, Address);
    }

    /**
     * Send an Ack-message to Target Client, Target can be either a local or a remote Client.
     *
     * @param FromClient the TestTalk client that sends data,
     *      this is needed to pass it as the value of FromClient
     *      on message that this method sends.
     * @param Data the data to be sent
     * @param Address the target address where the message should be sent . can be in both formats like client or client@203.0.113.5:3000
     */
    protected void NetSendAckMessage( String FromClient, String Data, String Address)
        throws ErrorSendingMessageException, WrongAddressException {

        NetSendMessageInternal( FromClient, TestTalkConstants.ACKQ, Data, Address);
    }

    /**
     * Send a message to Target Client.
     * @param FromClient the TestTalk client that sends data, this is needed to pass it as the value of FromClient.
     * @param QueueType the queue that the message is targeted to
     * @param Data the data to be sent
     * @param Address the target address where the message should be sent . can be in format Client or Client@Host[:Port]
     */

    protected void NetSendMessageInternal( String FromClient, byte QueueType, String Data, String Address)
        throws ErrorSendingMessageException, WrongAddressException {

       // Address forms: "bob" is local; "bob@hostA" becomes ToHost "hostA:9000"; "bob@hostA:3000"
       // targets port 3000. A port that is not a number, including "bob@hostA:", is a
       // WrongAddressException.
       MessageC Message = new MessageC();

       int TargetPort = -1;
       String TargetHost = "";

       //in case of nullity of Target Address, throw exception
       if ( Address == null || Address.equals("") == true) {
           throw new WrongAddressException( Address);
       }
       int SeparatorIndex = Address.indexOf("@");
       //in case of having no separator the whole address is the name
       //of a client in the local host
       if (SeparatorIndex == -1) {
           Message.ToClient = Address;
           Message.ToHost = "";
       }
       else {
           Message.ToClient = Address.substring(0, SeparatorIndex);
           Message.ToHost = Address.substring( SeparatorIndex + 1);
           //now lets seperate the address of host and
           //find if Host is remote or local
           SeparatorIndex = Message.ToHost.indexOf(":");

           //if Host : does not exist, it means that the user expects
           //to open a connection on default port.
           if ( SeparatorIndex == -1) {
               TargetPort = TestTalkConstants.DEFAULT_PORT;
               TargetHost = Message.ToHost;

               // ToHost always carries an explicit port from here on, so it matches the
               // "host:port" form used elsewhere.
               Message.ToHost = Message.ToHost + ":" + TestTalkConstants.DEFAULT_PORT;
           }
           //in case when Address of Host : does exist
           else {
               try {
                   TargetPort = Integer.parseInt( Message.ToHost.substring( SeparatorIndex + 1));
               }
               catch ( NumberFormatException e) {
                   throw new WrongAddressException( Address);
               }
               TargetHost = Message.ToHost.substring(0, SeparatorIndex);
           }


           // Only the dotted local address with the same port counts as this TestTalk; a host name
           // for this machine is treated as remote. Clearing ToHost sends the message down the
           // local path below.
           if ( TargetHost.equals( LocalHost) && TargetPort == LocalPort) {
              //if the target is in the same Host and Port
              //then it has no Host part
              Message.ToHost = "";
           }

           //if in some way TargetClient gets a null or default value and
           //it reaches here then throw this exception.
           if ((Message.ToClient == null) || (Message.ToClient.equals( "") == true)) {
               throw ( new WrongAddressException( Address));
           }

       }

       Message.Data = Data;
       Message.Type = TestTalkConstants.SEND;
       Message.SubType = TestTalkConstants.VERSION;
       Message.QueueType = QueueType;
       Message.FromClient = FromClient;
       // FromHost lets the receiving TestTalk address its control reply back to this one.
       Message.FromHost = NetLocalHost() + ":" + NetLocalPort();

       //if there is no ToHost value then the message is local
       if ( Message.ToHost.equals("") == true) {
           ClientC Client = ClientObjectOf( Message.ToClient);
           if ( Client == null) {
              throw ( new ErrorSendingMessageException("Client " + Message.ToClient + " does not exist in local host"));
           }

           try {
               // Local delivery gets no control reply and does not wait; a wrong queue type is
               // ignored.
               Client.PutMessageInClientQueue( QueueType, Message);
           }
           catch ( WrongQueueTypeException e) {
           }
       }

       //in case that ToHost is not empty then the message is remote.
       else {
           //at first search whether or not we have connection to the remote TestTalk or not.
           TestTalkToTestTalkC TestTalkToTestTalk;
           // Lookup and creation run under this object's lock, the same lock that RegisterTestTalk
           // and UnregisterTestTalk take.
           synchronized (this) {
               TestTalkToTestTalk = TestTalkToTestTalkObjectOf( TargetHost, TargetPort);

               //no connection yet, so open one
               if ( TestTalkToTestTalk == null) {
                   TestTalkToTestTalk = new TestTalkToTestTalkC( this, TargetHost, TargetPort);
               }
           }

           // The sender must be a registered local client: the remote reply arrives in its
           // CONTROLQ.
           ClientC Client = ClientObjectOf( FromClient);

           //drop stale control messages so the next one read belongs to this send
           try {
              Client.ClearQueue( TestTalkConstants.CONTROLQ);
           }
           catch ( WrongQueueTypeException e) {
           }

           //Now Send the message
           TestTalkToTestTalk.Send( Message);

           //wait for the control message of the remote host
           try {
                // Any reply type other than SEND_FAIL counts as success; an empty or wrong queue
                // is also treated as success.
                MessageC ControlMessage = Client.GetMessageFromClientQueue( TestTalkConstants.CONTROLQ, true, TestTalkConstants.TIMEOUT_IN_MILISECONDS);

                //a successful send is answered with SEND_SUCCESS,
                //a failed one with SEND_FAIL and the error as data
                if (ControlMessage.Type == TestTalkConstants.SEND_FAIL) {
                   throw ( new ErrorSendingMessageException(ControlMessage.Data));
                }
           }
           catch ( TimeoutExpiredException e) {
              throw ( new ErrorSendingMessageException("Timeout Expired"));
           }
           catch ( WrongQueueTypeException e) {
           }
           catch ( EmptyQueueException e) {
           }
        }
    }


   /**
    * registers a TestTalk object belonging to a remote TestTalk
    * @param TargetComputerName name of target computer
    * @param Port number of target port
    * @param TestTalkToTestTalk TestTalk object
    */
    protected synchronized void RegisterTestTalk( String TargetComputerName, int Port, TestTalkToTestTalkC TestTalkToTestTalk) {
    	// Key is "name:port", e.g. "hostA:9000"; the same peer under a host name and under a
    	// dotted address gives two separate entries.
    	ConnectedTestTalks.put( TargetComputerName + ":" + Port, TestTalkToTestTalk);
	}


   /**
    * unregisters a TestTalk object belonging to a remote TestTalk
    * @param TargetComputerName name of target computer
    * @param Port number of target port
    */
    protected synchronized void UnregisterTestTalk( String TargetComputerName, int Port) {
    	ConnectedTestTalks.remove( TargetComputerName + ":" + Port);
    }


   /**
    * collects the object belonging to a remote TestTalk
    * @param TargetComputerName name of target computer
    * @param Port number of target port
    * @return NULL if no such object is found
    */
    protected synchronized TestTalkToTestTalkC TestTalkToTestTalkObjectOf( String TargetComputerName, int Port) {
        return(( TestTalkToTestTalkC) ConnectedTestTalks.get( TargetComputerName + ":" + Port));
    }


   /**
    * registers a TestTalk-client
    * @param Name name of the TestTalk-client to be registered
    * @param Client TestTalkClient object
    */

    protected synchronized void RegisterClient( String Name, ClientC Client) {
    	LocalTestTalkConnectedClients.put( Name, Client);
    }


   /**
    * unregisters a TestTalk-client
    * @param Name name of the TestTalk-client to be unregistered
    */

    protected synchronized void UnregisterClient( String Name) {
        LocalTestTalkConnectedClients.remove( Name);
    }

    /**
     * Returns null for a name that was never registered or was unregistered.
     */
    protected synchronized ClientC ClientObjectOf( String Client) {
        return (( ClientC) LocalTestTalkConnectedClients.get( Client));
    }


   /**
    * returns the internal client's information
    * @return string of name of internal client and its host and port
    */
    protected String InternalClientWhoAmI() {
        return TestTalkInternalClient.NetWhoAmI();
    }


	/**
	* check for remote TestTalk connection failure somewhere and sends notification MessageC if needed to client
   */

   protected void NetNotifyOnConnectionFail(
                                          String CheckAddress,
                                          boolean CheckAbnormalExit,
                                          String DataToBeSent,
                                          String TargetAddress,
                                          byte QueueType) {

        // CheckAddress may be "bob@hostA:3000", "hostA:3000" or "hostA" (port 9000); a non-numeric
        // port throws NumberFormatException.
        String CheckHost;
        int Port;

        //CheckAddress may or may not start with Clientname@,
        //only its Host part is used, so cut Clientname@ if it exists

        int SeparatorIndex = CheckAddress.indexOf("@");
        //in case of having no separator the whole value is the Host
        if (SeparatorIndex == -1) {
           CheckHost = CheckAddress;
        }
        else {
           CheckHost = CheckAddress.substring( SeparatorIndex + 1);
        }


        //now lets seperate the address of host and its port
        SeparatorIndex = CheckHost.indexOf(":");

        //if Host : does not exist then the default port is used
        if ( SeparatorIndex == -1) {
            Port = TestTalkConstants.DEFAULT_PORT;

        }
        //in case when Address of Host : does exist
        else {
           Port = Integer.parseInt( CheckHost.substring( SeparatorIndex + 1));
           CheckHost = CheckHost.substring(0, SeparatorIndex);
        }
        
        
        //search for the connection to the remote TestTalk
        TestTalkToTestTalkC TestTalkToTestTalk = TestTalkToTestTalkObjectOf( CheckHost, Port);
        
        // A connection to CheckHost:Port must already be registered; the lookup returns null
        // otherwise.
        TestTalkToTestTalk.NetNotifyOnConnectionFail( CheckAbnormalExit,
                                                 DataToBeSent,
                                                 TargetAddress,
                                                 QueueType);
   }

   
   
   /**
    * Tells every connected TestTalk that this one is leaving, via an ACKQ message to its internal
    * client with data "Normal Exit : host:port". The receiving TestTalkClientC.run matches that
    * prefix.
    */
   protected void NetNormalExitTestTalk() {
   	  Enumeration Enum = ConnectedTestTalks.keys();
   	  String key;
   	  TestTalkToTestTalkC TestTalkToTestTalk;
   	  
   	  while ( Enum.hasMoreElements()) {
   	  	key = ( String) Enum.nextElement();
   	  	
   	  	TestTalkToTestTalk = ( TestTalkToTestTalkC) ConnectedTestTalks.get( key);
   	  	
   	  	MessageC Message = new MessageC();
        Message.FromHost = LocalHost + ":" + LocalPort;
        Message.FromClient = "TestTalkInternalClient";
        Message.ToHost = key;
        Message.ToClient = "TestTalkInternalClient";
        Message.QueueType = TestTalkConstants.ACKQ;
        Message.Type = TestTalkConstants.SEND;
        Message.SubType = TestTalkConstants.VERSION;

        Message.Data = "Normal Exit : " + Message.FromHost;

        TestTalkToTestTalk.Send( Message);
   	  }   	
   	
   }

   
   
   protected void NetNormalExitTestTalk( String HostAndPort) {
   	  String Host;
   	  int Port;
   	  int SeparatorIndex = HostAndPort.indexOf(":");
		
	  if ( SeparatorIndex == -1) {
		  Host = HostAndPort;
		  Port = TestTalkConstants.DEFAULT_PORT;
	  }
	  else {
		 Host = HostAndPort.substring( 0, SeparatorIndex);
         Port = Integer.parseInt( HostAndPort.substring( SeparatorIndex + 1));
	  }

   	
   }

   
   
   /**
    * In TestTalk the run method WAITS for incoming CONNECTIONS ONLY.
    * and after finding a new connection immediately instantiates a TestTalkToTestTalkC object and THATS ALL.
    * The new TestTalkToTestTalkC object itself will do following :
    * 1) Manages the input stream
    * 2) Manages the output stream
    */
   public void run() {
		// The loop never exits; a failed accept is logged and the next accept is tried.
		setPriority( Thread.MAX_PRIORITY);

        Socket TargetSocket;
        TestTalkToTestTalkC NewTestTalkToTestTalk;

		while (true) {
			try {
			   // The accepted connection is not registered here; its reader registers it once the
			   // peer sends its own Host[:Port].
			   TargetSocket = Soc.accept();
			   NewTestTalkToTestTalk = new TestTalkToTestTalkC( this, TargetSocket);
   		   }
   		   catch ( Exception e) {
   		       if ( log.isErrorEnabled()) 
   		           log.error( "Could not accept a connection on port " + LocalPort + ", " + e);
		   }
		}
    }

}
