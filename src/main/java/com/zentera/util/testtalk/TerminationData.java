/*
 * Field holder without behaviour: exit flags, data, target address and queue type.
 */
package com.zentera.util.testtalk;

class TerminationData {
        protected boolean CheckAbnormalExit;

        protected String DataToBeSent;
	
        protected String TargetAddress;
	
	protected byte QueueType;

	protected boolean NormalExit;
    };
