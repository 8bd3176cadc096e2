/*
 * Base class for a named network client: init builds or reuses a TestTalkC, wraps it in a
 * TestTalkClientC, registers the name with NetInit and, unless in sync mode, starts a reader
 * thread. The reader loops on NetWaitMessage, parses each string into one reused AssociativeArrayC
 * and passes it to the abstract messageHandler, stopping when null comes back. sendMessage stamps
 * a FROM entry with this client's address before sending, and terminate clears isActive and calls
 * NetTerminate. init must run before whoAmI, sendMessage or terminate, since those use
 * testtalkClient.
 */
package com.zentera.util.testtalk;

import com.zentera.util.datastructures.AssociativeArrayC;
import com.zentera.util.datastructures.IllegalAssoSyntaxException;

public abstract class NetKernelMessageHandler {
        protected String                        clientName = null;
        protected TestTalkClientC       testtalkClient = null;
        protected ReaderThread          readerThread = null;
        protected TestTalkC                     testTalk = null;
        /**
         * True when the one-argument constructor was used, meaning init creates its own TestTalkC.
         */
        protected boolean                       privateTestTalk;
        protected boolean                       isActive = false;

        public NetKernelMessageHandler(String baseName)
        {
                clientName = baseName;
                privateTestTalk = true;
        }

        public NetKernelMessageHandler(String baseName, TestTalkC testtalk)
        {
                clientName = baseName;
                testTalk = testtalk;
                privateTestTalk = false;
        }

        public void init(int port) throws
                ErrorLocatingLocalHostAddressException,
                CouldNotListenOnPortException
        {
                init(port, false);
        }

        public void init() throws
                ErrorLocatingLocalHostAddressException,
                CouldNotListenOnPortException
        {
                init(0, false);
        }

        /**
         * The port, including 0, is passed straight to TestTalkC; syncWorkMode true leaves the
         * reader thread unstarted, so messages must be pulled as
         * SyncNetKernelMessageHandler.getMessage does.
         */
        protected void init(int port, boolean syncWorkMode) throws
                ErrorLocatingLocalHostAddressException,
                CouldNotListenOnPortException
        {
                if (privateTestTalk)
                        testTalk=new TestTalkC(port, true, true, 20000);

                testtalkClient=new TestTalkClientC(testTalk);
                readerThread=new ReaderThread();

                testtalkClient.NetInit(clientName);
                if (!syncWorkMode) readerThread.start();
                isActive = true;
        }

        public void terminate()
        {
                isActive = false;
                testtalkClient.NetTerminate();
        }

        public boolean isActive() { return isActive; }

        public String whoAmI()
        {
                return testtalkClient.NetWhoAmI();
        }

        public void sendMessage(AssociativeArrayC message, String sendTo,
                                                        int retryTimes)
                throws ErrorSendingMessageException, WrongAddressException
        {
                // Changes the caller's message: a FROM entry is added before it is turned into a
                // string.
                message.AddCouple("FROM", testtalkClient.NetWhoAmI() );
                testtalkClient.NetSendMessage( message.ToString(), sendTo, retryTimes);
        }

        public abstract void messageHandler(AssociativeArrayC msg);

        private class ReaderThread extends Thread {
                
                public void run() {
                        AssociativeArrayC message = new AssociativeArrayC();
                                String buffer;
                                while ((buffer= testtalkClient.NetWaitMessage())!= null)
                                {
                                try {
                                message.FromString(buffer);
                                NetKernelMessageHandler.this.messageHandler(message);
                                // The same object is reused for every message, so a handler that
                                // keeps the reference will see it reset and refilled.
                                message.Reset();
                                } 
			catch (IllegalAssoSyntaxException iae)  {
			        System.out.println(iae.toString()); 
			}
                                }
                }
        }
}
