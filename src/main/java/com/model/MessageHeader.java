/*
 * Splits a 12-character message header into a 6-character date and a 6-digit message length;
 * non-digit length characters throw NumberFormatException.
 */
package com.model;

public class MessageHeader {
	
	String text;
	String date;
	int messageLength;
	
	public MessageHeader(String text) {
		this.text = text;
		this.date = text.substring(0, 6);
		this.messageLength = Integer.parseInt(text.substring(6, 12));
	}
	
	public String getDate() {
		return date;
	}
	
	public int getMessageLength() {
		return messageLength;
	}
	
	public String getText() {
		return text;
	}

}
