package communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gnu.io.CommPortIdentifier;

import gui.NexoVision;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/** The serial path, through a pseudo-terminal that socat links to the stand-in in serial mode. */
public class SerialTest {

	@Test
	public void theSerialPortGetsPongAndAState() throws Exception {
		if (NexoVision.I18N_Language == null) {
			NexoVision.I18N_Language = "pl";
		}
		Path tty = Files.createTempDirectory("nvserial").resolve("ttyS0");
		try (StandIn unit = new StandIn("--serial", "out_1=1")) {
			Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + tty, "tcp:127.0.0.1:" + unit.port)
				.inheritIO().start();
			try {
				for (int i = 0; i < 50 && !Files.exists(tty); i++) {
					Thread.sleep(100);
				}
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
				assertTrue(Communication.send("@00000000:system C 'out_1'?\0"));
				assertTrue(Communication.send("@00000000:get\0"));
				assertEquals("~00000000:out_1 1", Communication.read());
				Communication.ClosePort();
			} finally {
				socat.destroy();
			}
		}
	}
}
