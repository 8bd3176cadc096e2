/*
 * Constants shared by the TestTalk classes: queue numbers, message types, the protocol version,
 * the default port, and the timeout and debug settings.
 */
package com.zentera.util.testtalk;

final class TestTalkConstants {
   protected static final byte DATAQ = 0;
   protected static final byte CONTROLQ = 1;
   protected static final byte ACKQ = 2;

   protected static final short SEND = 2;
   protected static final short SEND_SUCCESS = 102;
   protected static final short SEND_FAIL = 103;
   
   protected static final short NEW_CONNECTION = 203;
   
   
   protected static final short KILL_YOURSELF = 1000;

   private static final char[] C_NULL_TERMINATOR_CHAR = { 0x0000 };
   protected static final String C_NULL_TERMINATOR = new String( C_NULL_TERMINATOR_CHAR);

   /**
    * These two static values are overwritten by each TestTalkC initialisation, so the last one
    * created sets them for all instances.
    */
   protected static int TIMEOUT_IN_MILISECONDS = 20000;
   protected static final int DEFAULT_PORT = 9000;
   
   protected static boolean DEBUG_MODE = false;
   protected static final short VERSION = 0x7F04;
}
