/*
 * Sets every setting to one value, writes nv_config.xml, sets every setting to a different value
 * and reads the file back. Each field must return to the written value, which shows read
 * overwrites each one. A second test saves a project name containing "&" and checks that read puts
 * the name back together whole.
 */
package misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import communication.CommPortCommunication;
import communication.Communication;
import communication.EthPortCommunication;

import gui.NexoVision;
import gui.RunningApp;

import java.io.File;

import org.junit.Test;

import resources.Home;

/** nv_config.xml keeps every setting the Settings and Connection windows change. */
public class XMLConfigTest {

	@Test
	public void everySettingWrittenIsReadBack() throws Exception {
		RunningApp.start();
		XMLConfig config = new XMLConfig();
		String project = XMLProject.getFile();
		try {
			RunningApp.run(() -> {
				// Ethernet, and no serial port ever chosen
				Communication.setType(1);
				Communication.setuSSLused(true);
				CommPortCommunication.defaultPortName = null;
				CommPortCommunication.TimeoutEn = true;
				EthPortCommunication.lastIP = "127.0.0.1:5000";
				EthPortCommunication.lastPass = "1234";
				EthPortCommunication.dest[0] = "127.0.0.1:5001";
				EthPortCommunication.dest[1] = "127.0.0.1:5002";
				EthPortCommunication.dest[2] = "127.0.0.1:5003";
				EthPortCommunication.pass = new String[] {"11", "22", "33"};
				XMLProject.setFile("setup/schemat.xml");
				Logger.setLogEnabled(true);
				Logger.setExtLogEnabled(true);
				XMLConfig.IconNameUen = false;
				XMLConfig.ShowActivityEn = true;
				XMLConfig.ShowTutorial4Polygon = false;
				NexoVision.I18N_Language = "de";
				NexoVision.I18N_Country = "AT";
				// A checked exception inside the lambda is rethrown as an AssertionError, so it
				// fails the test.
				try {
					config.write();
				} catch (Exception e) {
					throw new AssertionError(e);
				}

				Communication.setType(0);
				Communication.setuSSLused(false);
				CommPortCommunication.TimeoutEn = false;
				EthPortCommunication.lastIP = null;
				EthPortCommunication.lastPass = null;
				EthPortCommunication.dest = new String[] {"---", "---", "---"};
				EthPortCommunication.pass = new String[] {"", "", ""};
				XMLProject.setFile(null);
				Logger.setLogEnabled(false);
				Logger.setExtLogEnabled(false);
				XMLConfig.IconNameUen = true;
				XMLConfig.ShowActivityEn = false;
				XMLConfig.ShowTutorial4Polygon = true;
				NexoVision.I18N_Language = "pl";
				NexoVision.I18N_Country = "PL";
				try {
					config.read();
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			});
			assertEquals(1, Communication.getType());
			assertTrue(Communication.isuSSLused());
			assertTrue(CommPortCommunication.TimeoutEn);
			assertEquals("127.0.0.1:5000", EthPortCommunication.lastIP);
			assertEquals("1234", EthPortCommunication.lastPass);
			assertArrayEquals(new String[] {"127.0.0.1:5001", "127.0.0.1:5002", "127.0.0.1:5003"}, EthPortCommunication.dest);
			assertArrayEquals(new String[] {"11", "22", "33"}, EthPortCommunication.pass);
			assertEquals("setup/schemat.xml", XMLProject.getFile());
			// Read must leave the current group and room consistent with the names Home reports
			// for them.
			assertEquals(Home.getCurrentGroup().getName(), Home.getCurrentGroupName());
			assertEquals(Home.getCurrentRoom().getName(), Home.getCurrentRoomName());
			assertTrue(Logger.isLogEnabled() && Logger.isExtLogEnabled());
			assertFalse(XMLConfig.IconNameUen);
			assertTrue(XMLConfig.ShowActivityEn);
			assertFalse(XMLConfig.ShowTutorial4Polygon);
			assertEquals("de", NexoVision.I18N_Language);
			assertEquals("AT", NexoVision.I18N_Country);

			// the serial port chosen in the Connection window
			CommPortCommunication.defaultPortName = "/dev/ttyS7";
			RunningApp.run(() -> {
				try {
					config.write();
					CommPortCommunication.defaultPortName = null;
					config.read();
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			});
			assertEquals("/dev/ttyS7", CommPortCommunication.defaultPortName);
		} finally {
			// The finally block resets fields to fixed values, not to the ones saved before the
			// test. The exception is the project file, which is restored from the saved value.
			Communication.setType(1);
			Communication.setuSSLused(false);
			CommPortCommunication.defaultPortName = null;
			Logger.setLogEnabled(false);
			Logger.setExtLogEnabled(false);
			NexoVision.I18N_Language = "pl";
			NexoVision.I18N_Country = "PL";
			XMLProject.setFile(project);
		}
	}

	@Test
	public void aValueThatComesInSeveralPiecesIsReadWhole() throws Exception {
		RunningApp.start();
		XMLConfig config = new XMLConfig();
		String project = XMLProject.getFile();
		try {
			RunningApp.run(() -> {
				try {
					// the file holds the ampersand as &amp;, so the parser hands the name over in pieces
					XMLProject.setFile("Dom & Ogród.xml");
					config.write();
					XMLProject.setFile(null);
					config.read();
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			});
			assertEquals("Dom & Ogród.xml", XMLProject.getFile());
		} finally {
			XMLProject.setFile(project);
			// Deletes a file of that name from the working directory if one exists.
			new File("Dom & Ogród.xml").delete();
		}
	}
}
