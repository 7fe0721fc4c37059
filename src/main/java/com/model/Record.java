/*
 * Holds one parsed record: its type, its action code, its raw text, and a reference id of
 * label=value pairs joined by ~.
 */
package com.model;

public class Record {
	
	int recordType;
	String referenceId;
	int actionCode;
	String text;
	
	public Record(int recordType, String referenceId, int actionCode, String text) {
		this.recordType = recordType;
		this.referenceId = referenceId;
		this.actionCode = actionCode;
		this.text = text;
	}
	
	public int getActionCode() {
		return actionCode;
	}
	
	public String getText() {
		return text;
	}
	
	public int getRecordType() {
		return recordType;
	}
	
	public String getReferenceId() {
		return referenceId;
	}

}
