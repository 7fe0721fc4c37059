/*
 * Builds the two lookups the parser needs. One maps record type to its key fields, read from
 * keyFile.txt in the key file folder. The other maps record type to a table name fixed in code.
 * Each call allocates a fresh map. On a malformed key line the reader writes to Parser's error
 * log, closes Parser's four shared writers and exits the process, so Parser must have opened all
 * of them first.
 */
package com.norbevik;

import com.model.Key;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class Maps {
	
	/**
	 * Joined to Parser.KEY_FILE_PATH both here and in Parser's own existence check, so the two
	 * always look at the same file.
	 */
	protected final static String KEY_FILE_NAME = "keyFile.txt";
	private HashMap<Integer, ArrayList<Key>> keyMap;
	private HashMap<Integer, String> tableMap;
	
	/**
	 * Reads the key list from the key file and maps it to a HashMap.
	 *  
	 * @return HashMap where:
	 * 		- keys are the Record Types and
	 * 		- values are an ArrayList of Key objects that belong to that record type.
	 * 
	 * @throws IOException 
	 */
	
	public HashMap generateKeyMap() throws IOException {
		
		keyMap = new HashMap<Integer, ArrayList<Key>>();
		// Read from the key file folder that Parser checks. A missing file returns an empty map
		// without error.
		File theKeyFile = new File(Parser.KEY_FILE_PATH + File.separator + KEY_FILE_NAME);
		BufferedReader theFile = null;
		
		try {
			if (theKeyFile.exists()) {
				theFile = new BufferedReader(new FileReader(theKeyFile));
				String line = "";
				
				while ((line = theFile.readLine()) != null) {
					// A # anywhere in the line skips it, not only at the start, and lines without
					// | are skipped as well.
					if (!line.contains("#")) {
						if (line.contains("|")) {
							// The format is recordType|description|position|length, so
							// 111|REF|0|10 yields a key cutting characters 0 to 9 of type 111
							// records. Fields past the fourth are ignored, fewer than four throw
							// the exception handled below, and a non-numeric number throws
							// NumberFormatException, which propagates.
							String[] fields = line.split("\\|");
							Key currentKey = new Key(Integer.parseInt(fields[0]), fields[1], Integer.parseInt(fields[2]), Integer.parseInt(fields[3]));
							
							// Keys keep file order within a type, and that order sets the order of
							// pairs in each reference id.
							if (keyMap.get(currentKey.getRecordType()) == null) {
								ArrayList<Key> keyList = new ArrayList<Key>();
								keyList.add(currentKey);
								keyMap.put(currentKey.getRecordType(), keyList);
							}
							else {
								keyMap.get(currentKey.getRecordType()).add(currentKey);
							}
						}
					}
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// Every shared writer is closed so buffered output is flushed before the process
			// exits.
			Parser.writeToErrorLog("E02: The key file is malformed. Please review the key file format.");
			Parser.theErrorLog.close();
			Parser.theLog.close();
			Parser.theOutputFile.close();
			Parser.theDeletionsFile.close();
			System.exit(1);
		} finally {
			if (theFile != null) {
				theFile.close();
			}
		}
		
		return keyMap;
	}
	
	/**
	 * Gives the table name written first on each output line; an empty string yields a line
	 * starting with ~. A type absent here yields null, which StringBuilder appends as the text
	 * null. Several types share a table, e.g. 111 and 162 both map to B3.
	 */
	public HashMap generateTableMap() throws IOException {
		
		tableMap = new HashMap<Integer, String>();
		
		tableMap.put(1, "");
		tableMap.put(2, "");
		
		tableMap.put(111, "B3");
		tableMap.put(112, "B3_LINE");
		tableMap.put(113, "B3_SUBHEADER");
		tableMap.put(114, "B3B");
		
		tableMap.put(121, "");
		tableMap.put(141, "");
		tableMap.put(151, "");
		
		tableMap.put(161, "B3_SUBHEADER");
		tableMap.put(162, "B3");
		tableMap.put(163, "B3_RECAP_DETAIL");
		tableMap.put(164, "B3_LINE_COMMENT");
		
		tableMap.put(171, "B3B");
		
		tableMap.put(181, "");
		
		tableMap.put(211, "");
		tableMap.put(212, "AS_CLAIMED");
		tableMap.put(213, "AS_ACCOUNTED");
		
		tableMap.put(221, "CLAIM_LOG");
		tableMap.put(311, "TARIFF");
		tableMap.put(321, "HS_DUTY_RATE");
		tableMap.put(331, "HS_UOM");
		tableMap.put(341, "TARIFF_CODE");
		tableMap.put(351, "");
		
		tableMap.put(411, "CLIENT_INVOICE");
		tableMap.put(412, "LII_CLIENT");
		
		tableMap.put(511, "LII_CLIENT");
		tableMap.put(512, "LII_ACCOUNT");
		tableMap.put(521, "ACCOUNT_CONTACT");
		tableMap.put(531, "LII_CONTACT");
		tableMap.put(541, "CONTACT_TYPE");
		tableMap.put(551, "");
		
		tableMap.put(611, "IP_CCI");		
		tableMap.put(612, "IP_CCI_LINE");
		
		tableMap.put(811, "BRANCH");
		tableMap.put(812, "USPORT_EXIT");
		tableMap.put(813, "CANCT_OFF");
		tableMap.put(814, "CARRIER");
		tableMap.put(815, "CTRY_CODE");
		tableMap.put(816, "STRINGTABLE");
		
		return tableMap;
	}

}
