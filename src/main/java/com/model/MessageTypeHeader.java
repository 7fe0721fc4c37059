/*
 * Reads the record data length from characters 84 to 91 of the 92-character message type header.
 */
package com.model;

public class MessageTypeHeader {
	
	String text;
	int recordDataLength;
	
	public MessageTypeHeader(String text) {
		this.text = text;
		this.recordDataLength = Integer.parseInt(text.substring(84,92));
	}
	
	public int getRecordDataLength() {
		return recordDataLength;
	}
	
	public String getText() {
		return text;
	}

}
