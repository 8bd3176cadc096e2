package com.zentera.util.testtalk;

class MessageC
{
	protected String FromHost;
	protected String FromClient;
	protected String ToHost;
	protected String ToClient;
	
	protected byte QueueType;
	
	// Transfered protocol messages are defined by two values:
	//	1. Type
	// 	2. SubType
	//
	protected short Type;
	protected short SubType;
	
	protected String Data;
							
	/**
	 * The header is the field count and then each field's length plus one for its terminator,
	 * followed by the six terminated fields. For example, ToHost "ab", QueueType 0 and the rest
	 * empty give lengths "6 3 1 1 1 2 1". A null field throws NullPointerException.
	 */
	protected PackedBufC ToPackedBuf()
	{
		PackedBufC PackedBuf = new PackedBufC();
		
		PackedBuf.Type = Type;
		PackedBuf.SubType = SubType;

		String QueueTypeCh = ""+QueueType;
		
		PackedBuf.Data =  "6"									// number of fields
						  + " " + (ToHost.length()+1)					// 1
						  + " " + (ToClient.length()+1)					// 2
						  + " " + (FromHost.length()+1)					// 3
						  + " " + (FromClient.length()+1)				// 4
						  + " " + (QueueTypeCh.length()+1)				// 5
						  + " " + (Data.length()+1)						// 6
							
						  + " " + ToHost + TestTalkConstants.C_NULL_TERMINATOR
						  + ToClient	 + TestTalkConstants.C_NULL_TERMINATOR
						  + FromHost	 + TestTalkConstants.C_NULL_TERMINATOR
						  + FromClient   + TestTalkConstants.C_NULL_TERMINATOR
						  + QueueTypeCh  + TestTalkConstants.C_NULL_TERMINATOR
						  + Data	     + TestTalkConstants.C_NULL_TERMINATOR;
		
		return PackedBuf;
	}


	/**
	 * Parses the layout ToPackedBuf writes. Fields are cut by length rather than by delimiter, so
	 * values may contain blanks. Each substring drops the field's last char, its terminator. At
	 * least six lengths are required.
	 */
	protected void FromPackedBuf(PackedBufC PackedBuf)
	{
		Type = PackedBuf.Type;
		SubType = PackedBuf.SubType;
		
		int IndexOfBlank = PackedBuf.Data.indexOf(" ");

		String FieldsNoChar =
			PackedBuf.Data.substring(0,IndexOfBlank);

		int FieldsNo = Integer.parseInt(FieldsNoChar);
		int FromIndex = IndexOfBlank+1;

		int[] FieldsLength = new int[FieldsNo];
		String FieldLengthChar;

		int i;
		for (i = 0; i < FieldsNo; i++) { 
			IndexOfBlank = PackedBuf.Data.indexOf(" ", FromIndex);

			FieldLengthChar =
				PackedBuf.Data.substring(FromIndex, IndexOfBlank);
		
			FieldsLength[i] = Integer.parseInt(FieldLengthChar);			
			FromIndex = IndexOfBlank+1;
		}
		
		ToHost 		= PackedBuf.Data.substring(FromIndex,FromIndex+FieldsLength[0]-1);

		FromIndex = FromIndex+FieldsLength[0];
		ToClient   	= PackedBuf.Data.substring(FromIndex,FromIndex+FieldsLength[1]-1);

		FromIndex = FromIndex+FieldsLength[1];
		FromHost 	= PackedBuf.Data.substring(FromIndex,FromIndex+FieldsLength[2]-1);
		
		FromIndex = FromIndex+FieldsLength[2];
		FromClient = PackedBuf.Data.substring(FromIndex,FromIndex+FieldsLength[3]-1);
		
		FromIndex = FromIndex+FieldsLength[3];
		// QueueType travels as decimal text, so a non-numeric field throws NumberFormatException.
		QueueType  = (byte) Integer.parseInt(PackedBuf.Data.substring(FromIndex, FromIndex+FieldsLength[4]-1));

		FromIndex = FromIndex+FieldsLength[4];

		if (FieldsLength[5] == 1) 
			// If the string is empty, in the protocol is transfered
			// as a string of length 1 which contains only a single
			// NULL_TERMINATOR character. When extracting it, bytes
			// from start to end-1 are copied, so in this case 
			// start = end => the copied string is empty.
			//
			Data = "";
		else
			Data = PackedBuf.Data.substring(FromIndex,FromIndex+FieldsLength[5]-1);
	}
}
