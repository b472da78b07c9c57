package communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gui.NexoVision;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Ethernet path as ConnectingDialog and SwitchWidget drive it, against the stand-in. */
public class EthernetTest {

	@BeforeClass
	public static void language() {
		if (NexoVision.I18N_Language == null) {
			NexoVision.I18N_Language = "pl";
		}
	}

	@After
	public void close() throws Exception {
		Communication.ClosePort();
		Communication.setuSSLused(false);
	}

	/** Opens the port and runs the handshake and login as ConnectingDialog does. */
	private static boolean connect(StandIn unit, boolean ussl, String password) {
		Communication.setType(1);
		Communication.setuSSLused(ussl);
		EthPortCommunication.SetupActIPandPass("127.0.0.1:" + unit.port, password);
		assertTrue(EthPortCommunication.OpenPort());
		assertTrue(Communication.SetupuSSL());
		return Communication.AuthorizeConnection(password);
	}

	private static String ask(String command) {
		assertTrue(Communication.send("@00000000:" + command + "\0"));
		return Communication.read();
	}

	@Test
	public void plainLoginPingStateAndAction() throws Exception {
		try (StandIn unit = new StandIn("--password", "1234", "out_1=1")) {
			assertTrue(connect(unit, false, "1234"));
			assertTrue(Communication.CheckConnection());
			assertEquals("CMD OK", ask("system C 'out_1'?"));
			assertEquals("~00000000:out_1 1", ask("get"));
			assertEquals("CMD OK", ask("system C 'out_1' 0"));
			assertEquals("CMD OK", ask("system C 'out_1' ?"));
			assertEquals("~00000000:out_1 0", ask("get"));
			assertEquals("CMD OK", ask("system L akcja"));
		}
	}

	@Test
	public void usslExchangesTheKeyAndEncryptsEveryMessage() throws Exception {
		try (StandIn unit = new StandIn("--password", "1234", "temp_1=215")) {
			assertTrue(connect(unit, true, "1234"));
			assertTrue(Communication.CheckConnection());
			assertEquals("CMD OK", ask("system C 'temp_1'?"));
			assertEquals("~00000000:temp_1 215", ask("get"));
		}
	}

	@Test
	public void aWrongPasswordIsRefused() throws Exception {
		try (StandIn unit = new StandIn("--password", "1234")) {
			assertFalse(connect(unit, false, "4321"));
		}
	}
}
