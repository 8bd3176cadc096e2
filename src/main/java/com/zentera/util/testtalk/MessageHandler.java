/*
 * Callback interface that NetKernelMessageHandlerEx hands each received message to.
 */
package com.zentera.util.testtalk;

import com.zentera.util.datastructures.AssociativeArrayC;

public interface MessageHandler {
        void handleMessage(AssociativeArrayC message);
}
