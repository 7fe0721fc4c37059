/*
 * Checks the parser end to end: each test writes a key file plus .vax and .vaxtoken input into a
 * temporary folder, starts com.norbevik.Parser there as a separate process, then checks its exit
 * status and the files it leaves in output_files, processed_files, input_files and log_files. The
 * record and line helpers build input whose declared lengths match, so each test breaks only the
 * part it means to test.
 */
package com.norbevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the parser as users do: a child JVM in a fresh working directory that each test fills.
 */
public class ParserTest {
	
	/**
	 * Each row is record type, field name, start offset and length within a record's text, so type
	 * 111 yields INVOICE from characters 0-6 and BRANCH from 7-9, and type 112 yields LINE from
	 * 0-4.
	 */
	private static final String KEYS = "# recordType|description|position|length\n111|INVOICE|0|7\n111|BRANCH|7|3\n112|LINE|0|5\n";
	
	/**
	 * The rule gives each test a new empty root, so getRoot can serve as the working directory
	 * without cleanup.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	@Test
	public void parsesCompletedVaxIntoOutputAndDeletions() throws Exception {
		File dir = folder.getRoot();
		write(dir, "keyFile.txt", KEYS);
		// Text past the last key field (xx, zz) is ignored, type 999 is not in the key file, and
		// action code 54 marks records expected in the deletions file as well.
		write(dir, "input_files/a.vax", line(record(111, 1, "INV0042MTLxx"), record(999, 1, "other"), record(112, 54, "L0107"))
				+ line(record(112, 1, "L0108zz"), record(111, 54, "INV0043TOR")));
		write(dir, "input_files/a.vaxtoken", "transfer completed\n");
		
		assertEquals(0, run(dir));
		// The expected output is grouped by record type in order of first appearance rather than
		// by line: both 111 records come first, then both 112 records.
		assertEquals(Arrays.asList("B3~INVOICE=INV0042~BRANCH=MTL", "B3~INVOICE=INV0043~BRANCH=TOR", "B3_LINE~LINE=L0107", "B3_LINE~LINE=L0108"),
				read(dir, "output_files/VAXParser_a.txt"));
		// The deletions file name is spelled VaxParser, unlike VAXParser for the main output.
		assertEquals(Arrays.asList("B3~INVOICE=INV0043~BRANCH=TOR", "B3_LINE~LINE=L0107"), read(dir, "output_files/VaxParser_a_DELETIONS.txt"));
		assertTrue(new File(dir, "processed_files/a.vax").exists() && new File(dir, "processed_files/a.vaxtoken").exists());
		// Both the .vax file and its token are moved, so input_files ends up empty.
		assertEquals(0, new File(dir, "input_files").list().length);
		assertEquals(Arrays.asList("W01: File a.vax: Record type 999 is not supported by the current Key Map."), read(dir, "log_files/error.log"));
	}
	
	@Test
	public void missingKeyFileAndEmptyInputAreLogged() throws Exception {
		// Two runs share this test, so each one gets its own working directory from newFolder.
		File noKeys = folder.newFolder();
		assertEquals(0, run(noKeys));
		assertTrue(read(noKeys, "log_files/error.log").get(0).startsWith("E01: No key file [keyFile.txt] found"));
		
		File empty = folder.newFolder();
		write(empty, "keyFile.txt", KEYS);
		assertEquals(0, run(empty));
		assertTrue(read(empty, "log_files/error.log").get(0).startsWith("W02: There were no files to process"));
	}
	
	@Test
	public void incompleteTokenAndInvalidLineAreSkipped() throws Exception {
		File dir = folder.getRoot();
		String valid = line(record(112, 1, "L0107"));
		write(dir, "keyFile.txt", KEYS);
		// Replacing the first 12 characters sets the declared message length to 999999, so this
		// line fails the length check while the next line in the same file still parses.
		write(dir, "input_files/a.vax", "261217999999" + valid.substring(12) + line(record(111, 1, "INV0042MTL")));
		write(dir, "input_files/a.vaxtoken", "transfer completed\n");
		write(dir, "input_files/b.vax", valid);
		// A token without the completed text leaves b unprocessed and in place.
		write(dir, "input_files/b.vaxtoken", "transfer in progress\n");
		
		assertEquals(0, run(dir));
		assertEquals(Arrays.asList("B3~INVOICE=INV0042~BRANCH=MTL"), read(dir, "output_files/VAXParser_a.txt"));
		assertTrue(new File(dir, "input_files/b.vax").exists() && new File(dir, "input_files/b.vaxtoken").exists());
		assertEquals(Arrays.asList("E04: a.vax: Line is invalid. Declared message lengths do not match the actual length.",
				"W03: File b.vax potentially incomplete. Ignoring file for this execution."), read(dir, "log_files/error.log"));
	}
	
	@Test
	public void malformedKeyFileOrInvalidInputFileExitsWithStatusOne() throws Exception {
		File malformed = folder.newFolder();
		// A key row with three fields instead of four.
		write(malformed, "keyFile.txt", "111|INVOICE|0\n");
		write(malformed, "input_files/a.vax", line(record(111, 1, "INV0042MTL")));
		write(malformed, "input_files/a.vaxtoken", "transfer completed\n");
		assertEquals(1, run(malformed));
		assertEquals(Arrays.asList("E02: The key file is malformed. Please review the key file format."), read(malformed, "log_files/error.log"));
		
		File invalid = folder.newFolder();
		write(invalid, "keyFile.txt", KEYS);
		write(invalid, "input_files/a.vax", line(record(111, 1, "INV0042MTL")));
		write(invalid, "input_files/a.vaxtoken", "transfer completed\n");
		// Any extra file, even an empty one, aborts the whole run before a.vax produces output.
		write(invalid, "input_files/notes.txt", "");
		assertEquals(1, run(invalid));
		assertTrue(read(invalid, "log_files/error.log").get(0).startsWith("E03: There are invalid files in the input_file folder."));
		assertFalse(new File(invalid, "output_files/VAXParser_a.txt").exists());
	}
	
	@Test
	public void keyFileIsReadFromConfiguredFolderAndCleanRunLeavesNoErrorLog() throws Exception {
		File dir = folder.getRoot();
		File conf = folder.newFolder("conf");
		// Copies the built config.properties with key_file_folder pointing to keys; conf goes
		// ahead of target/classes on the child's classpath.
		write(conf, "config.properties", new String(Files.readAllBytes(new File("target/classes/config.properties").toPath()))
				.replace("key_file_folder=.", "key_file_folder=keys"));
		write(dir, "keys/keyFile.txt", KEYS);
		write(dir, "input_files/a.vax", line(record(112, 1, "L0107"), record(111, 1, "INV0042MTL")));
		write(dir, "input_files/a.vaxtoken", "transfer completed\n");
		
		assertEquals(0, run(dir, conf));
		assertEquals(Arrays.asList("B3_LINE~LINE=L0107", "B3~INVOICE=INV0042~BRANCH=MTL"), read(dir, "output_files/VAXParser_a.txt"));
		assertFalse(new File(dir, "log_files/error.log").exists());
	}
	
	/**
	 * A 20-character record header (type at 8-11, length at 12-15, action code at 16-19) and its text.
	 */
	private static String record(int type, int actionCode, String text) {
		// For type 112, action 1 and text L0107, this gives 0000000001120005 then 0001L0107, 25
		// characters in all.
		return String.format("00000000%04d%04d%04d%s", type, text.length(), actionCode, text);
	}
	
	/**
	 * One .vax line whose declared message and record data lengths match its records.
	 */
	private static String line(String... records) {
		String data = String.join("", records);
		// The prefix is 6 + 6 + 84 + 8 = 104 characters, and the declared message length counts
		// everything after the first 12, so it is 92 plus the data, for example 117 for one
		// 25-character record.
		return String.format("261217%06d%084d%08d%s\n", 92 + data.length(), 0, data.length(), data);
	}
	
	private static void write(File dir, String name, String text) throws Exception {
		File file = new File(dir, name);
		// Creates subfolders such as input_files or keys on first use.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
	}
	
	private static List<String> read(File dir, String name) throws Exception {
		return Files.readAllLines(new File(dir, name).toPath());
	}
	
	/**
	 * Starts the parser in dir, with the given folders before the built classes on its classpath,
	 * and returns its exit status.
	 */
	private static int run(File dir, File... classpathFirst) throws Exception {
		StringBuilder classpath = new StringBuilder();
		for (File entry : classpathFirst) {
			classpath.append(entry.getAbsolutePath()).append(File.pathSeparator);
		}
		// This relative path resolves against the test JVM's working directory, so tests must run
		// from the folder holding target/classes.
		classpath.append(new File("target/classes").getAbsolutePath());
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Starts the same java as the tests; inheritIO routes the child's output to the test
		// console, and waitFor blocks until the child exits and returns its status.
		return new ProcessBuilder(java, "-cp", classpath.toString(), "com.norbevik.Parser").directory(dir).inheritIO().start().waitFor();
	}

}
