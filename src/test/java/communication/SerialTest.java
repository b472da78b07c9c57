package communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;

import gui.RunningApp;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import resources.Home;
import resources.Switch;

/** The serial path, through a pseudo-terminal that socat links to the stand-in in serial mode. */
public class SerialTest {

	@Test
	public void theSerialPortGetsPongAndAState() throws Exception {
		RunningApp.start();
		Path tty = Files.createTempDirectory("nvserial").resolve("ttyS0");
		try (StandIn unit = new StandIn("--serial", "out_1=1", "swiatlo_salon=1")) {
			Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + tty, "tcp:127.0.0.1:" + unit.port)
				.inheritIO().start();
			try {
				// Waits up to 50 × 100 ms = 5 s for socat to create the link. If it never appears,
				// the port-list assertion fails.
				for (int i = 0; i < 50 && !Files.exists(tty); i++) {
					Thread.sleep(100);
				}
				// This is set before the port list is read, so the list can include the link.
				System.setProperty("gnu.io.rxtx.SerialPorts", tty.toString());
				boolean listed = false;
				for (CommPortIdentifier port : CommPortCommunication.GetPortList()) {
					listed |= port.getName().equals(tty.toString());
				}
				assertTrue("the port list shows the pseudo-terminal", listed);
				// as ManageCommWindow and the connect button open it
				CommPortCommunication.SetupPort(tty.toString());
				Communication.setType(0);
				Communication.OpenPort();
				assertTrue(Communication.CheckConnection());
				// Every command ends in a zero byte, as on the Ethernet path.
				assertTrue(Communication.send("@00000000:system C 'out_1'?\0"));
				assertTrue(Communication.send("@00000000:get\0"));
				assertEquals("~00000000:out_1 1", Communication.read());
				// a switch's poll, as the room's sync and a click's polling thread run it: each
				// release matches an acquire, so the lock still has its one permit
				RunningApp.reopenSample();
				Switch light = Home.getGroups().get("Parter").getRooms().get("Salon").getSwitches().get("Światło");
				assertTrue(light.getWidget().ask4Update(light));
				assertEquals(1, Communication.CMD_SEM.availablePermits());
				Communication.ClosePort();
			} finally {
				// socat is ended even when an assertion fails, so the link does not outlive the
				// test.
				socat.destroy();
			}
		}
	}

	/**
	 * The timeout turns a hang into a failure instead of blocking the run.
	 */
	@Test(timeout = 10000, expected = NoSuchPortException.class)
	public void openingWithNoPortSelectedFails() throws Exception {
		// no port chosen yet, or the last one closed: the open fails instead of waiting for one
		Communication.setType(0);
		Communication.OpenPort();
	}
}
