/*
 * Represents one link between this TestTalk instance and a remote one, holding the reader and
 * writer threads for it and passing lookups on to the owning TestTalkC. A link made by connecting
 * registers itself under the target name and port, then starts a writer that opens the socket and
 * later calls CreateReaderInSendOption on that same socket. A link made from an accepted socket
 * starts only a reader, and CreateWriter adds a writer to it afterwards. Termination notices
 * recorded through NetNotifyOnConnectionFail are kept in a vector and sent out when the link is
 * unregistered.
 */
package com.zentera.util.testtalk;

import java.net.Socket;
import java.util.Vector;

//=========================================================================
class TestTalkToTestTalkC
//=========================================================================
{
	//-------------------------------------------------------------------------
	// Private data
	//-------------------------------------------------------------------------
	private TestTalkC         TestTalk;                 // Owning TestTalk instance
	/**
	 * Set by the connect constructor or by CreateWriter; Send and SendUrgent go through it, so one
	 * of these must have run before either is called.
	 */
	private TestTalkWriterC   TestTalkWriter;           // Writer object 
	/**
	 * Set by the accept constructor, or by CreateReaderInSendOption once the writer has opened its
	 * socket.
	 */
	private TestTalkReaderC   TestTalkReader;           // Reader object
	/**
	 * Holds TerminationData entries added by NetNotifyOnConnectionFail and replayed by
	 * UnregisterTestTalk; it starts with capacity 0 and grows by one slot when full, so storing
	 * three entries takes three growth steps.
	 */
	private Vector            TerminationDataVec=new Vector(0,1)  ;
	
	//-------------------------------------------------------------------------
	// Public Methods (can also be used from other classes in the package)
	//-------------------------------------------------------------------------
	TestTalkToTestTalkC(TestTalkC testtalk, Socket TargetSocket)
	{   
		// Initialize constructor reader (in accept option)
                
            TestTalk = testtalk;
            // Only the socket is known here, so the reader gets no host name and port -1; false
            // marks it as the accept side.
            TestTalkReader = new TestTalkReaderC(this,null, -1, TargetSocket,false);
            TestTalkReader.start();
	}

	//-------------------------------------------------------------------------
	TestTalkToTestTalkC(TestTalkC testtalk, String TargetComputerName, int TargetPort)
	//-------------------------------------------------------------------------
	{   
		// Initialize constructor writer (in connect option)
                
            TestTalk = testtalk;
            // Registering before the writer starts lets the owner find this link by name and port
            // at once, and gives the writer's failure paths an entry to unregister.
            RegisterTestTalk(TargetComputerName, TargetPort);
            // No socket exists yet; the writer, flagged true, opens the connection itself on its
            // own thread.
            TestTalkWriter = new TestTalkWriterC(this, TargetComputerName, TargetPort, null, true);
            TestTalkWriter.start();
	}

	//-------------------------------------------------------------------------
	protected void CreateReaderInSendOption(String TargetComputerName, int TargetPort, Socket TargetSocket)
	//-------------------------------------------------------------------------
	{
		// Called from the writer thread after it has opened the socket and sent the opening
		// packet, so reader and writer share one socket; true marks the connect side.
		TestTalkReader =  new TestTalkReaderC(this, TargetComputerName, TargetPort, TargetSocket, true);
		TestTalkReader.start();
	}

	//-------------------------------------------------------------------------
	protected void CreateWriter(String TargetComputerName , int TargetPort , Socket TargetSocket)
	//-------------------------------------------------------------------------
	{
		// Writer on a socket that is already open, with send false, so it skips connecting and the
		// opening packet.
		TestTalkWriter =  new TestTalkWriterC(this, TargetComputerName, TargetPort, TargetSocket, false);
		TestTalkWriter.start();
 	}

	//-------------------------------------------------------------------------
	protected void Send(MessageC Message)
	//-------------------------------------------------------------------------
	{
		// Transfer message to writer-thread
		TestTalkWriter.PutMessageInWriterQueue(Message);
	}

	//-------------------------------------------------------------------------
	protected void SendUrgent(MessageC Message)
	//-------------------------------------------------------------------------
	{
		// The message goes ahead of those already waiting in the writer queue.
		TestTalkWriter.PutMessageInWriterQueueOnTop(Message);
	}


	//-------------------------------------------------------------------------
	protected ClientC ClientObjectOf(String name)
	//-------------------------------------------------------------------------
	{
		// Delegates to the testtalk class
		return TestTalk.ClientObjectOf(name);
	}

	//-------------------------------------------------------------------------
	protected TestTalkToTestTalkC TestTalkToTestTalkObjectOf(String name, int port)
	//-------------------------------------------------------------------------
	{
		// Delegates to the testtalk class
		return TestTalk.TestTalkToTestTalkObjectOf(name, port);
	}

	//-------------------------------------------------------------------------
	protected  String  NetLocalHost()
	//-------------------------------------------------------------------------
	{
		// Delegates to the testtalk class
		return TestTalk.NetLocalHost();
	}

	//-------------------------------------------------------------------------
	protected int NetLocalPort()
	//-------------------------------------------------------------------------
	{
		// Delegates to the testtalk class
		return TestTalk.NetLocalPort();
	}


	//-------------------------------------------------------------------------
protected void RegisterTestTalk(String TargetComputerName, int TargetPort)
	//--------------------------
	{
                
            // Records this object with the owner under the target name and port, the same key that
            // UnregisterTestTalk later removes.
            TestTalk.RegisterTestTalk(TargetComputerName, TargetPort, this);
	}

	//-------------------------------------------------------------------------
	protected void UnregisterTestTalk(String TargetComputerName, int TargetPort)
	//-------------------------------------------------------------------------
	{
                // The link is dropped from the owner first, then each stored termination notice is
                // sent.
                TestTalk.UnregisterTestTalk(TargetComputerName, TargetPort);

		TerminationData 	Termination;
                for(int i=0; i<TerminationDataVec.size();i++){
                    Termination = (TerminationData) TerminationDataVec.elementAt(i);
                    // An entry is sent unless both CheckAbnormalExit and NormalExit are true;
                    // entries from NetNotifyOnConnectionFail start with NormalExit false, so they
                    // pass whatever CheckAbnormalExit holds.
                    if((!Termination.CheckAbnormalExit) || (!Termination.NormalExit)){
                        try
                        {
                            // Sent as the owner's internal client to the stored address and queue
                            // type; a bad address or a send error is dropped so the remaining
                            // entries still go out.
                            TestTalk.NetSendMessageInternal(TestTalk.InternalClientWhoAmI(),
                                                            Termination.QueueType, 
                                                            Termination.DataToBeSent, 
                                                            Termination.TargetAddress);
                        } catch (WrongAddressException | ErrorSendingMessageException e)
                        {}
                    }
                }
	}

	//-------------------------------------------------------------------------
	protected void NetNotifyOnConnectionFail(boolean CheckAbnormalExit,
	                                         String DataToBeSent,
	                                         String TargetAddress,
	                                         byte QueueType)
	//-------------------------------------------------------------------------
	{
		// Only records the notice; nothing is sent until UnregisterTestTalk runs for this link.
		TerminationData      	Termination = new TerminationData();
                Termination.CheckAbnormalExit = CheckAbnormalExit;
                Termination.DataToBeSent      = DataToBeSent;
                Termination.TargetAddress     = TargetAddress;
                Termination.QueueType         = QueueType;
                Termination.NormalExit        = false;
                // Neither method here removes entries, so they are replayed in the order they were
                // added.
                TerminationDataVec.addElement(Termination);

	}

}
