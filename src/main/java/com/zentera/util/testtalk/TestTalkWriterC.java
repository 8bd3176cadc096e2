/*
 * Thread that does the sending for one TestTalk link: other threads put messages into its
 * synchronized queue, and it writes them to the socket one at a time. In connect mode it opens the
 * socket, sends a NEW_CONNECTION packet naming the local host and port, then has its owner start
 * the reader on that socket; in accept mode it wraps the socket it was given. A connect or write
 * failure unregisters the link, answers every queued non-control message with a SEND_FAIL control
 * message to its sender, closes the socket and ends the thread. A KILL_YOURSELF message only sends
 * those answers and ends the thread.
 */
package com.zentera.util.testtalk;

import com.zentera.util.datastructures.EmptyQueueException;
import com.zentera.util.datastructures.SynchronizedQueue;
import com.zentera.util.general.DebugMessages;

import java.io.BufferedOutputStream;
import java.net.Socket;

//=========================================================================
class TestTalkWriterC extends Thread
//=========================================================================
{
	//-------------------------------------------------------------------------
	// Private data
	//-------------------------------------------------------------------------
	private SynchronizedQueue         WriterQueue = new SynchronizedQueue(); // Messages from test talk together with destination machine/port
	private TestTalkToTestTalkC       TestTalkToTestTalk;                    // Owner that created this instance
	/**
	 * Used to connect in connect mode, and in log and failure texts in both modes.
	 */
	private int                       TargetPort;
	/**
	 * True on the connect side, where run opens the socket and sends the opening packet itself.
	 */
	private boolean                   Send;
	private String                    TargetComputerName;
	/**
	 * Passed in on the accept side, opened in run on the connect side, and then handed to the
	 * reader.
	 */
	private Socket                    TargetSocket   ;
	/**
	 * Created once the socket is open; every packet, the opening one included, is written through
	 * it.
	 */
	private BufferedOutputStream      OS             ;

	//-------------------------------------------------------------------------
	// Public Methods (can also be used from other classes in the package)
	//-------------------------------------------------------------------------

	TestTalkWriterC(TestTalkToTestTalkC testtalktotesttalk, String targetcomputername, int targetport,
			Socket targetsocket, boolean send)
	//------------------------------------
	{
            // Only stores the settings; no network work happens until the thread is started.
            TestTalkToTestTalk = testtalktotesttalk;
            TargetComputerName = targetcomputername;
            TargetPort         = targetport;
            TargetSocket       = targetsocket;
            Send               = send;
	}

	//-------------------------------------------------------------------------
	protected void  PutMessageInWriterQueue(MessageC Message )
      //-------------------------------------------------------------------------
	{
		// Put message at the end of the writer queue; transferred from TestTalk
            WriterQueue.Put(Message);
	}

	//-------------------------------------------------------------------------
	protected void  PutMessageInWriterQueueOnTop(MessageC Message )
	//-------------------------------------------------------------------------
	{
		// Put message at the front of the writer queue; transferred from TestTalk
            WriterQueue.PutOnTop(Message);
	}

	//-------------------------------------------------------------------------
	private void SendFailMessagesToAllSenders(String DataMessage)
	//-------------------------------------------------------------------------
	{
		MessageC 				    Message;

		// Drains the whole queue without blocking: Get throws EmptyQueueException once nothing is
		// left, and that ends the loop.
		while (true)
		{
			try
			{
				Message = (MessageC) WriterQueue.Get();
			}
			catch (EmptyQueueException e)
			{
				break;
			}
			// Control messages are discarded with no reply; only other queue types get a notice.
			if (Message.QueueType != TestTalkConstants.CONTROLQ)
			{
				// Not a server side control message: notify the original sender of the failure
				MessageC                                ControlMessage = new MessageC();
                                // Sender and receiver are swapped, so a message from host A client
                                // x to host B client y becomes a notice from B/y to A/x.
                                ControlMessage.FromHost    = Message.ToHost;
                                ControlMessage.FromClient  = Message.ToClient;
                                ControlMessage.ToHost      = Message.FromHost;
                                ControlMessage.ToClient    = Message.FromClient;
                                ControlMessage.QueueType   = TestTalkConstants.CONTROLQ;
                                ControlMessage.SubType     = TestTalkConstants.VERSION;
                                ControlMessage.Type        = TestTalkConstants.SEND_FAIL;
                                ControlMessage.Data        = DataMessage;
				try
				{
					// Delivered straight into the sender's local client queue as a CONTROLQ
					// message; any exception here is dropped so the rest of the queue is still
					// drained.
					TestTalkToTestTalk.ClientObjectOf(ControlMessage.ToClient).
                                            PutMessageInClientQueue(TestTalkConstants.CONTROLQ,ControlMessage);
				}
				catch (Exception e)
				{}
			}
		}
	}

	//-------------------------------------------------------------------------
	public void inter()
	//------------------
	{
		MessageC		Message        ;
		PackedBufC PackedBuf      ;

		// The writer runs at top thread priority.
		this.setPriority(MAX_PRIORITY);
		if (Send)
		{
			if (TestTalkConstants.DEBUG_MODE)   DebugMessages.WriteMessage("TestTalk : Create connection to : " + TargetComputerName + " " + TargetPort);
			// Try create a socket
			try
			{
                            // The connect side opens its own socket; on failure the link is
                            // unregistered, queued senders get a notice and the thread stops.
                            TargetSocket = new Socket(TargetComputerName,TargetPort);
			}
			catch (Exception e)
			{
				DebugMessages.WriteMessage("TestTalk : could not create connection to host " + TargetComputerName + ":" + TargetPort + ", " + e);

				// Unregister the testtalk
				TestTalkToTestTalk.UnregisterTestTalk(TargetComputerName , TargetPort);
				SendFailMessagesToAllSenders("could not create connection to host " + TargetComputerName + " at port " +TargetPort + ", " + e);

				try
				{
					// Guarded because the socket stays null when the Socket constructor itself
					// failed.
					if (TargetSocket != null) TargetSocket.close();
				} catch (Exception e1)
				{}
				// stop ends this thread here, so the steps below run only after a successful
				// connect.
				this.stop()                ;
			}
			try
			{
				// Create the output stream on the socket
                            if(TargetSocket != null)
                                OS = new BufferedOutputStream(TargetSocket.getOutputStream());
			}
			catch (Exception e)
			{
				DebugMessages.WriteMessage("TestTalk : Error occured when creating output stream to socket of host " + TargetComputerName + ":" + TargetPort + ", " + e);

				// Unregister the testtalk
				TestTalkToTestTalk.UnregisterTestTalk(TargetComputerName , TargetPort);
				SendFailMessagesToAllSenders("Error occured when creating output stream to socket of host " + TargetComputerName + ":" + TargetPort + ", " + e);

				try
				{
					if (TargetSocket != null) TargetSocket.close();
				} catch (Exception e1)
				{}
				this.stop()                ;
			}
			// The opening packet tells the remote side who is calling: Data is the local host, a
			// colon, the local port and the C null terminator, so host alpha on port 5000 gives
			// alpha:5000 followed by the terminator.
			PackedBuf = new PackedBufC();
			PackedBuf.Type    = TestTalkConstants.NEW_CONNECTION;
			PackedBuf.SubType = TestTalkConstants.VERSION;
			PackedBuf.Data    = TestTalkToTestTalk.NetLocalHost() + ":" + TestTalkToTestTalk.NetLocalPort() + TestTalkConstants.C_NULL_TERMINATOR;
			try
			{
                            PackedBuf.WriteToOutputStream(OS);
			}
			catch (Exception e)
			{
				DebugMessages.WriteMessage("TestTalk : Error occured when writing to socket of host " + TargetComputerName + ":" + TargetPort + ", " + e);
				// Unregister the testtalk
				TestTalkToTestTalk.UnregisterTestTalk(TargetComputerName , TargetPort);
				SendFailMessagesToAllSenders("Error occured when creating output stream to socket of host " + TargetComputerName + ":" + TargetPort + ", " + e);
				try
				{
					if (TargetSocket != null) TargetSocket.close();
				} catch (Exception e1)
				{}
				this.stop()                ;
			}
			// Create the reader through TestTalkToTestTalk
			TestTalkToTestTalk.CreateReaderInSendOption(TargetComputerName ,TargetPort, TargetSocket);
		}
		else
		{
			// Try creating output stream on the accepted socket
			try
			{
                            // The accept side already has an open socket from the caller and its
                            // reader was started by the owner, so only the output stream is
                            // needed.
                            OS = new BufferedOutputStream(TargetSocket.getOutputStream());
			}
			catch (Exception e)
			{
				DebugMessages.WriteMessage("TestTalk : Error occured when creating output stream to socket of host " + TargetComputerName + ":" + TargetPort + ", " + e);
				// Unregister the testtalk
				TestTalkToTestTalk.UnregisterTestTalk(TargetComputerName , TargetPort);
				SendFailMessagesToAllSenders("Error occured when creating output stream to socket of host " + TargetComputerName + ":" + TargetPort + ", " + e);
				try
				{
					if (TargetSocket != null) TargetSocket.close();
				} catch (Exception e1)
				{}
				this.stop()                ;
			}
		}
		// Runs until a KILL_YOURSELF message or a write failure stops the thread.
		while (true)
		{
			// Blocks until a message is queued; messages put on top come out first.
			Message = (MessageC) WriterQueue.GetAndWait();
			// Check if this is a connection terminated control message
			if (Message.Type == TestTalkConstants.KILL_YOURSELF)
			{
				// Connection has lost, notify the failure
				SendFailMessagesToAllSenders("Connection Lost, " + Message.Data);
				// The KILL_YOURSELF message has already been taken off the queue, so it is neither
				// written nor answered.
				this.stop();
			}

			// Transfer to streamBuffer and write to stream
			try
			{
                            // Each message is packed and written on its own; a failure on any one
                            // of them ends the link.
                            PackedBuf = Message.ToPackedBuf();
                            PackedBuf.WriteToOutputStream(OS);
			}
			catch (Exception e)
			{
				DebugMessages.WriteMessage("TestTalk : Cannot write to output stream of host " + TargetComputerName + ":" + TargetPort + ", " + e);

				// Unregister the testtalk
                            TestTalkToTestTalk.UnregisterTestTalk(TargetComputerName , TargetPort);

				// Return the message to the queue so an error message can be sent to all senders
                            WriterQueue.Put(Message);
                            // Along with the message put back just above, every message still
                            // waiting gets a notice.
                            SendFailMessagesToAllSenders("Connection Lost, " + e);
                            try
				{
					if (TargetSocket != null) TargetSocket.close();
				} catch (Exception e1)
				{}
                            this.stop(); 
			}
		}
	}

    /**
     * Thread entry point; all the work is in inter.
     */
    @Override
    public void run(){
        inter();
    }    
}
