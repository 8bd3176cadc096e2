/*
 * Concrete handler for callers who supply a MessageHandler: each message the reader thread parses
 * is passed to that callback, and a private TestTalkC is used.
 */
package com.zentera.util.testtalk;

import com.zentera.util.datastructures.AssociativeArrayC;

public class NetKernelMessageHandlerEx extends NetKernelMessageHandler {
        protected MessageHandler mHandler=null;

        public NetKernelMessageHandlerEx(String baseName, MessageHandler handler)
        {
                super(baseName);
                mHandler=handler;
        }

        public void messageHandler(AssociativeArrayC message) {
                mHandler.handleMessage(message);
        }
}
