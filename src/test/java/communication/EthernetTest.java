/*
 * Drives the Ethernet link end to end against a StandIn unit started for each test.
 * StandIn.connect opens the port, runs the uSSL handshake and logs in, and StandIn.ask then sends
 * commands and reads the replies. A state is read in two steps: a 'system C' query that answers
 * CMD OK, then a 'get' that returns the tagged state. The @After step closes the port and turns
 * uSSL off, because both are static settings of Communication that would carry into the next test.
 */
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
		// Sets a language only when none is set yet, so a language that earlier tests in the same
		// JVM already chose is kept.
		if (NexoVision.I18N_Language == null) {
			NexoVision.I18N_Language = "pl";
		}
	}

	@After
	public void close() throws Exception {
		Communication.ClosePort();
		Communication.setuSSLused(false);
	}

	@Test
	public void plainLoginPingStateAndAction() throws Exception {
		try (StandIn unit = new StandIn("--password", "1234", "out_1=1")) {
			assertTrue(unit.connect(false, "1234"));
			assertTrue(Communication.CheckConnection());
			assertEquals("CMD OK", StandIn.ask("system C 'out_1'?"));
			assertEquals("~00000000:out_1 1", StandIn.ask("get"));
			// Writing 0 and querying again shows that the write reached the unit, because the next
			// get reports 0 instead of the 1 the unit was started with; the query with a space
			// before the question mark is accepted too.
			assertEquals("CMD OK", StandIn.ask("system C 'out_1' 0"));
			assertEquals("CMD OK", StandIn.ask("system C 'out_1' ?"));
			assertEquals("~00000000:out_1 0", StandIn.ask("get"));
			assertEquals("CMD OK", StandIn.ask("system L akcja"));
		}
	}

	@Test
	public void usslExchangesTheKeyAndEncryptsEveryMessage() throws Exception {
		try (StandIn unit = new StandIn("--password", "1234", "temp_1=215")) {
			// Passing true turns uSSL on, so the RC4 key exchange runs before the login and the
			// commands that follow go out encrypted.
			assertTrue(unit.connect(true, "1234"));
			assertTrue(Communication.CheckConnection());
			assertEquals("CMD OK", StandIn.ask("system C 'temp_1'?"));
			assertEquals("~00000000:temp_1 215", StandIn.ask("get"));
			// Polish letters go out in the same code page as in plain text
			assertEquals("CMD OK", StandIn.ask("system C 'żarówka' 1"));
			assertEquals("CMD OK", StandIn.ask("system C 'żarówka'?"));
			assertEquals("~00000000:żarówka 1", StandIn.ask("get"));
		}
	}

	@Test
	public void aWrongPasswordIsRefused() throws Exception {
		try (StandIn unit = new StandIn("--password", "1234")) {
			// A password other than the one the unit was started with makes the login return
			// false; the opened port is still shut by close().
			assertFalse(unit.connect(false, "4321"));
		}
	}
}
