/*
 * Reads messages that another TestTalk sends over one socket, puts each into the named local
 * client's queue and answers every non-control message with a control reply carrying SEND_SUCCESS
 * or SEND_FAIL. For a connection accepted from a peer, the first message names the peer's
 * Host[:Port]; the connection is registered under that address and its writer is created before
 * the read loop starts. Any stream error unregisters the peer, closes the socket, sends
 * KILL_YOURSELF through the connection object and stops the thread.
 */
package com.zentera.util.testtalk;

import com.zentera.util.general.DebugMessages;

import java.io.DataInputStream;
import java.net.Socket;

/*
 * TestTalkReaderC is the thread made by the
 * TestTalk for reading from a network connection with some other TestTalk.
 * @see <code>TestTalkToTestTalkC</code>
 */

class TestTalkReaderC extends Thread {
   /*
	* pointer to ones in the upper level
	*/
   private TestTalkToTestTalkC TestTalkToTestTalk;

   private Socket TargetSocket;
   /**
    * True when this side opened the connection; false when the peer connected, so its address must
    * be read from the first message.
    */
   private boolean Send;

   /**
    * For accepted connections these start unset and are replaced by the address the peer
    * announces.
    */
   private String TargetComputerName;
   private int TargetPort;

   private DataInputStream IS;

   /*
	* constructor for the object
	* @param testtalktotesttalk the pointer of object on its upper level
	*/
   TestTalkReaderC( TestTalkToTestTalkC testtalktotesttalk, String targetcomputername, int targetport, Socket targetsocket, boolean send) {
   	   TestTalkToTestTalk = testtalktotesttalk;

   	   TargetComputerName = targetcomputername;
   	   TargetPort = targetport;

   	   TargetSocket = targetsocket;

   	   Send = send;
   }

   /*
   * main method for object
   */
   public void inter() {
        setPriority( Thread.MAX_PRIORITY);

        ClientC Client;

        try {
           IS = new DataInputStream( TargetSocket.getInputStream());
        }
        catch ( Exception e) {
        	// An outgoing connection is already registered, so it is unregistered and told to end;
        	// an incoming one is not yet registered, so only its socket is closed.
        	if ( Send == true) {
        	   DebugMessages.WriteMessage("TestTalk : Error occured when creating input stream to socket of host " + TargetComputerName + ":" + TargetPort + ", " + e);
        	   TestTalkToTestTalk.UnregisterTestTalk( TargetComputerName, TargetPort);

        	   try {
        		   if ( TargetSocket != null)
        		   	  TargetSocket.close();
        	   }
        	   catch (Exception e1) {}

        	   MessageC KillMessage = new MessageC();
        	   KillMessage.Type = TestTalkConstants.KILL_YOURSELF;
        	   KillMessage.Data = "Error occured when creating input stream to socket of host " + TargetComputerName + ":" + TargetPort + ", " + e;

        	   TestTalkToTestTalk.Send( KillMessage);
        	}
        	else {
        		DebugMessages.WriteMessage("TestTalk : Error occured when creating input stream  to socket, " + e);
        		try {
        			if ( TargetSocket != null)
        				TargetSocket.close();
        		}
        		catch (Exception e1) {}
        	}

        	// Thread.stop throws ThreadDeath in this thread, so the code after a failure does not
        	// run.
        	this.stop();
        }

        if ( Send == false) {
            if (TestTalkConstants.DEBUG_MODE)
               DebugMessages.WriteMessage("TestTalk : Connection is created by other host");

            PackedBufC PackedBuf = new PackedBufC();
            try {
            	PackedBuf.ReadFromInputStream( IS);
            }
            catch ( Exception e) {
        		DebugMessages.WriteMessage("TestTalk : Error occured when creating input stream  to socket, " + e);
        		try {
        			if ( TargetSocket != null)
        				TargetSocket.close();
        		}
        		catch (Exception e1) {}

        		this.stop();
            }


            //the first message holds Host[:Port] of the connecting TestTalk;
            //drop its trailing character
            PackedBuf.Data = PackedBuf.Data.substring( 0, PackedBuf.Data.length() - 1);


            int SeparatorIndex = PackedBuf.Data.indexOf(":");

            if ( SeparatorIndex != -1) {
               TargetComputerName = PackedBuf.Data.substring( 0, SeparatorIndex);
               TargetPort = Integer.parseInt( PackedBuf.Data.substring( SeparatorIndex + 1) );
            }
            else {
               TargetComputerName = PackedBuf.Data;
               TargetPort = TestTalkConstants.DEFAULT_PORT;
            }


            if (TestTalkConstants.DEBUG_MODE)
               DebugMessages.WriteMessage("TestTalk : Connection is created by : " + TargetComputerName + " " + TargetPort);


            //now refresh our hashtable
            //and create outputstream now
            TestTalkToTestTalk.RegisterTestTalk( TargetComputerName, TargetPort);
            // The announced host and port are the same host:port pair TestTalkC uses to look up an
            // existing connection before opening a new one.
            TestTalkToTestTalk.CreateWriter( TargetComputerName, TargetPort, TargetSocket);
        }

        // One buffer is reused for every read; each message is copied out into a new MessageC.
        PackedBufC PackedBuf = new PackedBufC();

        while ( true) {
            try {
               PackedBuf.ReadFromInputStream( IS);

               MessageC Message = new MessageC();
               Message.FromPackedBuf( PackedBuf);

               // one per message: the writer thread sends each queued one later
               MessageC ControlMessage = new MessageC();
               // From and To are swapped so the reply routes back to the sender, whose send waits
               // on its client's CONTROLQ for it.
               ControlMessage.FromHost = Message.ToHost;
			   ControlMessage.FromClient = Message.ToClient;
               ControlMessage.ToHost = Message.FromHost;
               ControlMessage.ToClient = Message.FromClient;
               ControlMessage.QueueType = TestTalkConstants.CONTROLQ;

               ControlMessage.SubType = TestTalkConstants.VERSION;

               Client = TestTalkToTestTalk.ClientObjectOf( Message.ToClient);
               if ( Client == null) {
                  // On the sending side a SEND_FAIL reply makes the send throw
                  // ErrorSendingMessageException with this Data as the text.
                  ControlMessage.Type = TestTalkConstants.SEND_FAIL;
                  ControlMessage.Data = "Client " + Message.ToClient + " does not exist in host " + Message.ToHost;
               
                  // control messages themselves are not answered
                  if (Message.QueueType != TestTalkConstants.CONTROLQ)
                     TestTalkToTestTalk.Send( ControlMessage);
                  // The message is dropped because there is no client queue to put it in.
                  continue;
               }

               else if (Message.QueueType != TestTalkConstants.CONTROLQ) {
               // control messages themselves are not acknowledged
                  ControlMessage.Type = TestTalkConstants.SEND_SUCCESS;
                  ControlMessage.Data = "Successfully added to client queue";
                
                  // The success reply is sent before the message is queued, so the sender can be
                  // released before delivery finishes.
                  TestTalkToTestTalk.SendUrgent( ControlMessage);
               }

               try {
                  // Control replies from the peer land in the client's CONTROLQ, where a waiting
                  // send picks them up.
                  Client.PutMessageInClientQueue( Message.QueueType, Message);
               }
               catch ( WrongQueueTypeException e) { }

            }

            catch ( Exception e) {
              // Any exception from reading or decoding ends this connection, not just the single
              // message.
              DebugMessages.WriteMessage("TestTalk : Error occured when reading from stream of host " + TargetComputerName + ":" + TargetPort + ", " + e);
              TestTalkToTestTalk.UnregisterTestTalk( TargetComputerName, TargetPort);

              try {
                if ( TargetSocket != null)
              		 TargetSocket.close();
              }
              catch (Exception e1) {}

              MessageC KillMessage = new MessageC();
              KillMessage.Type = TestTalkConstants.KILL_YOURSELF;
              KillMessage.Data = "Error occured when reading from stream of host " + TargetComputerName + ":" + TargetPort + ", " + e;

              TestTalkToTestTalk.Send( KillMessage);

              this.stop();
            }
        }
   }

   /**
    * All work runs in inter on this thread once the thread is started.
    */
   public void run() {
   	   inter();
   }
}
