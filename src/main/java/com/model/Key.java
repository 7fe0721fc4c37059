/*
 * Immutable key-file entry naming one field to cut from records of one type and the label it gets
 * in the reference id.
 */
package com.model;

public class Key {
	
	private int recordType;
	private String keyDescription;
	/**
	 * Zero-based offset into the record text after its 20-character header; keyLength characters
	 * are taken from here.
	 */
	private int keyPosition;
	private int keyLength;
	
	public Key(int recordType, String keyDescription, int keyPosition, int keyLength) {
		this.recordType = recordType;
		this.keyDescription = keyDescription;
		this.keyPosition = keyPosition;
		this.keyLength = keyLength;
	}
	
	public String getKeyDescription() {
		return keyDescription;
	}
	
	public int getRecordType() {
		return recordType;
	}
	
	public int getKeyPosition() {
		return keyPosition;
	}
	
	public int getKeyLength() {
		return keyLength;
	}

}
