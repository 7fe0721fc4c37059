/*
 * Batch job turning fixed-width message files into lists of table names and key references. A
 * static initializer reads five folder paths from config.properties. parsingProcess creates
 * missing folders and opens the shared error log. For each .vaxtoken file whose first line starts
 * with transfer completed, it parses the matching .vax file through beginParsing and then moves
 * both files to the processed folder. beginParsing opens per-file writers, loads both maps, passes
 * each line to parseLine to fill recordMap, and writes one output line per record; warnings
 * gathered in a set are flushed to the error log at the end.
 */
package com.norbevik;

import com.model.Key;
import com.model.MessageHeader;
import com.model.MessageTypeHeader;
import com.model.Record;
import com.model.RecordHeader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class Parser {
	
	// File paths
	private static String INPUT_FILES_PATH;
	private static String OUTPUT_FILES_PATH;
	private static String LOG_FILES_PATH;
    private static String PROCESSED_FILES_PATH;
	protected static String KEY_FILE_PATH;
	
	// Maps
	private static LinkedHashMap<Integer, ArrayList<Record>> recordMap;
	/**
	 * Rebuilt from the key file for each .vax file; parseLine looks up every record type in it.
	 */
	private static HashMap<Integer, ArrayList<Key>> keyMap;
	private static HashMap<Integer, String> tableMap;
	
	// Files and Streams
	protected static BufferedWriter theLog;
	/**
	 * The log, output and deletions writers are reopened for each .vax file, while the error log
	 * spans the whole run; Maps also closes all four on a malformed key file.
	 */
	protected static BufferedWriter theOutputFile;
	protected static BufferedWriter theDeletionsFile;
	protected static BufferedWriter theErrorLog;
	
	/**
	 * Deferred warnings; as a set, a repeated message such as the same unsupported type is written
	 * once, in no fixed order.
	 */
	private static HashSet<String> errors;
	
	/**
	 * Reads path variables in the configuration file.
	 */
	static {
		// Any failure, including config.properties missing from the classpath, exits with status 1
		// before main runs; a property absent from the file leaves its path null.
		try {
			Properties prop = new Properties();
			String propFileName = "config.properties";
			InputStream inputStream = Parser.class.getClassLoader().getResourceAsStream(propFileName);
			
			if (inputStream == null) {
				System.out.println("Could not locate properties file.");
				throw new FileNotFoundException("Property file '" + propFileName + "' not found in the classpath");
			}
			
			prop.load(inputStream);
			INPUT_FILES_PATH = prop.getProperty("input_files_folder");
			OUTPUT_FILES_PATH = prop.getProperty("output_files_folder");
			PROCESSED_FILES_PATH = prop.getProperty("processed_files_folder");
			LOG_FILES_PATH = prop.getProperty("log_files_folder");
			KEY_FILE_PATH = prop.getProperty("key_file_folder");
			
		} catch (Exception e) {
			System.exit(1);
		}
	}
	
	public static void main(String[] args) throws Exception {
		parsingProcess();
	}
	
	/**
	 * Verifies the creation of input/processed/log/output files folders.
	 * All valid '.vax' and '.vaxtoken' files are read and parsed.
	 * 
	 * @throws Exception
	 */
	
	public static void parsingProcess() throws Exception {
		
		// mkdir creates only the last folder level, so a missing parent folder leaves the folder
		// uncreated.
		File inputFilesFolder = new File(INPUT_FILES_PATH);
		if (!inputFilesFolder.exists()) {
			inputFilesFolder.mkdir();
		}
		
		File processedFilesFolder = new File(PROCESSED_FILES_PATH);
		if (!processedFilesFolder.exists()) {
			processedFilesFolder.mkdir();
		}
		
		File logFilesFolder = new File(LOG_FILES_PATH);
		if (!logFilesFolder.exists()) {
			logFilesFolder.mkdir();
		}
		
		File outputFilesFolder = new File(OUTPUT_FILES_PATH);
		if (!outputFilesFolder.exists()) {
			outputFilesFolder.mkdir();
		}
		
		// Truncated at the start of every run and left open across all input files.
		theErrorLog = new BufferedWriter(new FileWriter(new File(LOG_FILES_PATH + File.separator + "error.log")));
		errors = new HashSet<String>();
		
		// Without the key file no input is read and only E01 is logged.
		File theKeyFile = new File(KEY_FILE_PATH + File.separator + Maps.KEY_FILE_NAME);
		if (theKeyFile.exists()) {
			File[] inputFiles = inputFilesFolder.listFiles();
			
			if (inputFiles.length == 0) {
				writeToErrorLog("W02: There were no files to process in the input_files directory @ " + (new Date()) + ".");
			}
			// One name not ending in vax or vaxtoken, ignoring case, stops the run before any file
			// is parsed; subfolder names are checked too.
			for (File inputFile : inputFiles) {
				String fileName = inputFile.getName();
				
				if (!(fileName.length() >= 3 && fileName.substring(fileName.length() - 3, fileName.length()).equalsIgnoreCase("VAX")) &&
						!(fileName.length() >= 8 && fileName.substring(fileName.length() - 8, fileName.length()).equalsIgnoreCase("VAXTOKEN"))) {
					writeToErrorLog("E03: There are invalid files in the input_file folder. Only *.vax and *.vaxtoken files are allowed. @ " + (new Date()));
					theErrorLog.close();
					System.exit(1);
				}
			}
			
			for (File inputFile : inputFiles) {
				String fileName = inputFile.getName();
				
				if (fileName.length() >= 8 && fileName.substring(fileName.length() - 8, fileName.length()).equalsIgnoreCase("VAXTOKEN")) {
					
					// Dropping five characters turns A1.vaxtoken into A1.vax.
					String relatedVaxFile = fileName.substring(0, fileName.length() - 5);				
					BufferedReader tempReader = new BufferedReader(new FileReader(INPUT_FILES_PATH + File.separator + fileName));
					String line = tempReader.readLine();
					tempReader.close();
					
					// Only the token's first line is read. An incomplete token defers its .vax
					// file to a later run with W03, while a completed token whose .vax is missing
					// is left in place with no message.
					if (line != null && line.startsWith("transfer completed")) {
						if (new File(INPUT_FILES_PATH + File.separator + relatedVaxFile).exists()) {
							// The files are moved only if parsing returns normally; a thrown
							// exception leaves both in the input folder.
							beginParsing(relatedVaxFile);
							moveProcessedFile(fileName);
						}
					
					} else {
						errors.add("W03: File " + relatedVaxFile + " potentially incomplete. Ignoring file for this execution.");
					}
				}
			}
		} else {
			writeToErrorLog("E01: No key file [" + Maps.KEY_FILE_NAME + "] found under the root directory @ " + (new Date()) + ".");
		}
		
		for (String anError : errors) {
			writeToErrorLog(anError);
		}
		
		theErrorLog.close();
		// Runs after the error log is closed, so reading it back shows whether anything was
		// written.
		cleanUpEmptyFiles();
	}
	
	/**
	 * Creates the log, output and deletions files for the Vax file and parses it.
	 * Generate the Vax key map and the VAX table map.
	 * 
	 * @param fileName
	 * @throws IOException
	 */
	
	public static void beginParsing(String fileName) throws IOException {
		
		// The name ends in .vax, so dropping four characters gives the base, e.g. A1.vax gives
		// VAXParser_A1.txt, VaxParser_A1_DELETIONS.txt and VAXParser_A1.log.
		String outputFileName = "VAXParser_" + fileName.substring(0, fileName.length() - 4) + ".txt";
		String deletionsFileName = "VaxParser_" + fileName.substring(0, fileName.length() - 4) + "_DELETIONS.txt";
		String logFileName = "VAXParser_" + fileName.substring(0, fileName.length() - 4) + ".log";
		
		// Each writer truncates any earlier file of the same name.
		theLog = new BufferedWriter(new FileWriter(new File(LOG_FILES_PATH + File.separator + logFileName)));
		theOutputFile = new BufferedWriter(new FileWriter(new File(OUTPUT_FILES_PATH + File.separator + outputFileName)));
		theDeletionsFile = new BufferedWriter(new FileWriter(new File(OUTPUT_FILES_PATH + File.separator + deletionsFileName)));
		
		try {
			// Reloading per file means each .vax file is parsed with the key file as it is at that
			// moment.
			keyMap = new Maps().generateKeyMap();
			
			writeToLog("\n------------ KEY MAP ------------\n");
			for (Map.Entry<Integer, ArrayList<Key>> entry : keyMap.entrySet()) {
				writeToLog("Record type: " + entry.getKey());
				for (Key key : entry.getValue()) {
					writeToLog("\tKey Name: " + key.getKeyDescription() + " -> Init Pos: " + key.getKeyPosition() + " (len " + key.getKeyLength() + ")");
				}
			}
			writeToLog("\n------------ END OF KEY MAP ------------\n");
			
		} catch (IOException ex) {
			System.out.println("Exception: " + ex.getLocalizedMessage());
			// Without a key map nothing can be parsed, so the run ends here.
			theLog.close();
			theOutputFile.close();
			theDeletionsFile.close();
			theErrorLog.close();
			throw ex;
		}
		
		// Records are grouped by type in first-seen order, and within a type in line order; this
		// fixes the output order.
		recordMap = new LinkedHashMap<Integer, ArrayList<Record>>();
		tableMap = new Maps().generateTableMap();
		File vaxFile = new File(INPUT_FILES_PATH + File.separator + fileName);
		BufferedReader theFile = new BufferedReader(new FileReader(vaxFile));
		
		String line = "";
		int lineNum = 0;
		
		try {
			while ((line = theFile.readLine()) != null) {
				lineNum++;
				parseLine(fileName, lineNum, line);
			}
		} catch (Exception ex) {
			// A line that cannot be parsed ends the run. Closing first keeps what was already written.
			theFile.close();
			theLog.close();
			theOutputFile.close();
			theDeletionsFile.close();
			theErrorLog.close();
			throw ex;
		}
		
		if (theFile != null) {
			theFile.close();
		}
		
		writeToLog("\n--------------- PARSING FINISHED ---------------\n");
		
		int recNum = 0;
		for (Map.Entry<Integer, ArrayList<Record>> entry : recordMap.entrySet()) {
			for (Record record : entry.getValue()) {
				recNum++;
				StringBuilder outputFileLine = new StringBuilder("");
				// Each output line is table~referenceId, e.g. a type 111 record with key REF value
				// 0000012345 gives B3~REF=0000012345.
				outputFileLine.append(tableMap.get(record.getRecordType())).append("~")
							  .append(record.getReferenceId());
				
				// Action code 54 marks a deletion; the line goes to the deletions file and also to
				// the main output.
				if (record.getActionCode() == 54) {
					writeToDeletionsFile(outputFileLine.toString());
					writeToFile(outputFileLine.toString());
				} else {
					writeToFile(outputFileLine.toString());	
				}
				
			}
		}
		
		if (theLog != null) {
			theLog.close();
		}

		if (theOutputFile != null) {
			theOutputFile.close();
		}
		
		if (theDeletionsFile != null) {
			theDeletionsFile.close();
		}
	}
	
	/**
	 * Reads VAX file line. Generates the Map of all the records found in the current line.
	 * 
	 * @param fileName
	 * @param lineNum
	 * @param line
	 * @throws IOException
	 */
	
	public static void parseLine(String fileName, int lineNum, String line) throws IOException {
		
		// A line shorter than 104 characters or with non-digit length fields throws and ends the
		// whole run. A line of exactly 104 characters holds no records.
		MessageHeader msgHdr = new MessageHeader(line.substring(0, 12));
		MessageTypeHeader msgTypeHdr = new MessageTypeHeader(line.substring(12, 104));
		
		// Both declared lengths must equal the actual line length. The message length counts what
		// follows the 12-character message header, and the record data length counts what follows
		// both headers' 104 characters, so a 164-character line needs 000152 and 00000060.
		int declaredMessageLength = msgHdr.getMessageLength();
		int declaredRecordDataLength = msgTypeHdr.getRecordDataLength();
		
		if ((declaredMessageLength + 12) == line.length() &&
			(declaredRecordDataLength + 104) == line.length()) {
			
			writeToLog("");
			writeToLog("Line " + lineNum + ": " + "Declared lengths match the actual line length.");
			
			// Records follow the two headers, each a 20-character header plus recordLength
			// characters of text.
			int currPos = 104;
			
			while (currPos < line.length()) {
				// A record header running past the line end throws
				// StringIndexOutOfBoundsException, which ends the whole run.
				RecordHeader rcdHdr = new RecordHeader(line.substring(currPos, (currPos + 20)));
				int recordLength = rcdHdr.getRecordLength();
				currPos += 20;
				
				if (keyMap.get(rcdHdr.getRecordType()) != null) {
					String recordText = line.substring(currPos, currPos + recordLength);
					String recordReferenceId = "";
					
					// Keys REF at 0 length 4 and SEQ at 4 length 2 on text ABCD01 give
					// REF=ABCD~SEQ=01~, and the trailing ~ is cut below. A key reaching past the
					// record text throws.
					for (Key key : keyMap.get(rcdHdr.getRecordType())) {						
						recordReferenceId += key.getKeyDescription() + "=" + 
								recordText.substring(key.getKeyPosition(), key.getKeyPosition() + key.getKeyLength()) + "~";
					}
					
					// Each list in the key map holds at least one key, since Maps creates a list
					// only with its first key.
					recordReferenceId = recordReferenceId.substring(0, recordReferenceId.length() - 1);
					Record record = new Record(rcdHdr.getRecordType(), recordReferenceId, rcdHdr.getRecordActionCode(), recordText);
					
					writeToLog("(" + record.getRecordType() + ") " + record.getText().length() + ": " + record.getActionCode() + "-> " + record.getReferenceId());
					saveRecordToMap(record);

				} else {
					writeToLog(rcdHdr.getRecordActionCode() + "-> " + "Record type " + rcdHdr.getRecordType() + " is not supported by the current Key Map.");
					// The set keeps one W01 per file and type, however many such records appear.
					errors.add("W01: File " + fileName + ": " + "Record type " + rcdHdr.getRecordType() + " is not supported by the current Key Map.");
				}
				
				// Unsupported records are skipped by their declared length as well, so the records
				// after them stay aligned.
				currPos += recordLength;
				
			}
			
		} else {
			// The line is skipped and parsing continues; E04 bypasses the set, so every bad line
			// is reported.
			writeToLog(lineNum + ": " + "Line is invalid. Declared message lengths do not match the actual length.");
			writeToErrorLog("E04: " + fileName + ": " + "Line is invalid. Declared message lengths do not match the actual length.");
		}
	}
	
	/**
	 * Saves a Record object to the records map. The map key is the Record Type.
	 * 
	 * @param record
	 */
	
	private static void saveRecordToMap(Record record) {
		
		if (recordMap.get(record.getRecordType()) == null) {
			ArrayList<Record> recordList = new ArrayList<Record>();
			recordList.add(record);
			recordMap.put(record.getRecordType(), recordList);
		}
		else {
			ArrayList<Record> recordList = recordMap.get(record.getRecordType());
			recordList.add(record);
		}
	}
	
	/**
	 * Valid only while beginParsing has the per-file writers open; each line ends with the
	 * platform line separator.
	 */
	protected static void writeToLog(String line) throws IOException {
		theLog.write(line);
		theLog.newLine();
	}
	
	protected static void writeToFile(String line) throws IOException {
		theOutputFile.write(line);
		theOutputFile.newLine();
	}
	
	protected static void writeToDeletionsFile(String line) throws IOException {
		theDeletionsFile.write(line);
		theDeletionsFile.newLine();
	}
	
	/**
	 * Requires the error log opened by parsingProcess; Maps writes through it too.
	 */
	protected static void writeToErrorLog(String line) throws IOException {
		theErrorLog.write(line);
		theErrorLog.newLine();
	}

	/**
	 * Deletes the error.log file on exit in case it does not contain any records (empty file)
	 * @throws Exception 
	 */
	private static void cleanUpEmptyFiles() throws Exception {
		// The file is removed only when the JVM exits, not at once.
		BufferedReader br = new BufferedReader(new FileReader(LOG_FILES_PATH + File.separator + "error.log"));
		if (br.readLine() == null) {
			File errorLogFile = new File(LOG_FILES_PATH + File.separator + "error.log");
			errorLogFile.deleteOnExit();
		}
		br.close();
	}
	
	/**
	 * Moves both .vaxtoken and .vax to the processed file folder.
	 * 
	 * @param vaxTokenFileName
	 */
	private static void moveProcessedFile(String vaxTokenFileName) {
		
		// Same name derivation as in parsingProcess, turning A1.vaxtoken into A1.vax.
		String relatedVaxFileName = vaxTokenFileName.substring(0, vaxTokenFileName.length() - 5);				

		File vaxTokenFile = new File(INPUT_FILES_PATH + File.separator + vaxTokenFileName);
		File relatedVaxFile = new File(INPUT_FILES_PATH + File.separator + relatedVaxFileName);
		
		// If either file has vanished, nothing is moved and no warning is recorded.
		if (vaxTokenFile.exists() && relatedVaxFile.exists()) {
			// The .vax file moves first; if either rename returns false, a W04 warning is deferred
			// and the other file may already have moved.
			boolean vaxFileMoved = relatedVaxFile.renameTo(new File(PROCESSED_FILES_PATH + File.separator + relatedVaxFileName));
			boolean vaxTokenFileMoved = vaxTokenFile.renameTo(new File(PROCESSED_FILES_PATH + File.separator + vaxTokenFileName));
			
			if (!vaxFileMoved || !vaxTokenFileMoved) {
				errors.add("W04: File " + relatedVaxFileName + ": VaxToken or Vax file could not be moved to the processed_files folder.");
			}
		}
	}

}
