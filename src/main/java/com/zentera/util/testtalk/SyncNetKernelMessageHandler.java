/*
 * Pull-mode variant: both init overloads pass syncWorkMode true, so no reader thread runs and
 * callers fetch messages with getMessage, while messageHandler does nothing. The no-argument
 * constructor uses the name test.
 */
package com.zentera.util.testtalk;

import com.zentera.util.datastructures.AssociativeArrayC;
import com.zentera.util.datastructures.IllegalAssoSyntaxException;

public class SyncNetKernelMessageHandler extends NetKernelMessageHandler {

        public SyncNetKernelMessageHandler()
        {
                super("test");
        }

        public SyncNetKernelMessageHandler(String baseName)
        {
                super(baseName);
        }

        public void init() throws
                ErrorLocatingLocalHostAddressException,
                CouldNotListenOnPortException
        {
                init(0, true);
        }

        public void init(int port) throws
                ErrorLocatingLocalHostAddressException,
                CouldNotListenOnPortException
        {
                init(port, true);
        }

        /**
         * Takes the next string from NetWaitMessage and returns a new parsed AssociativeArrayC, or
         * null when that call returns null; malformed text throws IllegalAssoSyntaxException.
         */
        public AssociativeArrayC getMessage() throws IllegalAssoSyntaxException
        {
                String buffer;
                if ((buffer= testtalkClient.NetWaitMessage())!= null)
                {
                        AssociativeArrayC message = new AssociativeArrayC();
                        message.FromString(buffer);
                        return message;
                }
                else return null;
        }

        public void messageHandler(AssociativeArrayC message) { return; }
}
