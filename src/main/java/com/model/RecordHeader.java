/*
 * Decodes the 20-character header before each record. The first 8 characters stay only in the
 * text, and the type, length and action code are 4-digit fields.
 */
package com.model;

public class RecordHeader {
	
	String text;
	int recordType;
	int recordLength;
	int recordActionCode;
	
	
	public RecordHeader(String text) {
		this.text = text;
		this.recordType = Integer.parseInt(text.substring(8, 12));
		this.recordLength = Integer.parseInt(text.substring(12, 16));
		this.recordActionCode = Integer.parseInt(text.substring(16, 20));
	}
	
	public int getRecordType() {
		return recordType;
	}
	
	public int getRecordLength() {
		return recordLength;
	}
	
	public int getRecordActionCode() {
		return recordActionCode;
	}
	
	public String getText() {
		return text;
	}

}
