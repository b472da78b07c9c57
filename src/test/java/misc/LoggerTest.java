/*
 * Enables logging, adds one line, saves the log twice and checks that log0.txt in the working
 * directory holds that line once. Any earlier log0.txt is saved and written back, or the file is
 * deleted if none existed.
 */
package misc;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

/** The user log keeps each line once, however often its buffer is saved. */
public class LoggerTest {

	@Test
	public void aLineIsWrittenOnceWhenTheLogIsSavedTwice() throws Exception {
		Path log = Paths.get("log0.txt");
		byte[] before = Files.exists(log) ? Files.readAllBytes(log) : null;
		try {
			Logger.setLogEnabled(true);
			Logger.addLOG("LoggerTest line");
			Logger.saveLOG();
			Logger.saveLOG();
			assertEquals(1, Files.readAllLines(log).stream().filter(l -> l.endsWith(" # LoggerTest line")).count());
		} finally {
			Logger.setLogEnabled(false);
			if (before == null) {
				Files.deleteIfExists(log);
			} else {
				Files.write(log, before);
			}
		}
	}
}
