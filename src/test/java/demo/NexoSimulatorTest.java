/*
 * Runs the built-in NexoSimulator as a server on a free local port and connects the program's
 * plain Ethernet link to it, the way demo mode does. Each test opens the simulator, connects, runs
 * it, then checks that it stops by itself once the client closes its port; the simulator's own
 * port is closed last. The three tests differ in when the client leaves: after a full session,
 * during the handshake, or, in the last test, after connecting only once the simulator is already
 * running.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import communication.Communication;
import communication.EthPortCommunication;
import communication.StandIn;

import gui.RunningApp;

import java.net.ServerSocket;

import org.junit.Test;

/** Demo mode: the built-in simulator answers for the shown project, as ConnectingDialog runs it. */
public class NexoSimulatorTest {

	/** Opens the simulator on a free port of this machine and returns the port. */
	private static int openTheSimulator() throws Exception {
		int port;
		// Port 0 lets the system pick a free port; the socket is closed again at once so that the
		// simulator can bind the same number.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		NexoSimulator.SetupActIPandPass("localhost:" + port, "1024");
		assertTrue(NexoSimulator.OpenPort());
		return port;
	}

	/** Connects the program's plain Ethernet link to the simulator. */
	private static void connect(int port) throws Exception {
		Communication.setType(1);
		Communication.setuSSLused(false);
		EthPortCommunication.SetupActIPandPass("localhost:" + port, "1024");
		assertTrue(EthPortCommunication.OpenPort());
	}

	private static void waitForTheEnd() throws InterruptedException {
		// Polls up to 30 times at 100 ms, about three seconds, and returns as soon as the
		// simulator stops; the caller then asserts that it stopped.
		for (int i = 0; i < 30 && NexoSimulator.isRunning(); i++) {
			Thread.sleep(100);
		}
	}

	@Test
	public void theSimulatorAnswersForTheProjectAndStopsWhenTheClientLeaves() throws Exception {
		RunningApp.start();
		int port = openTheSimulator();
		connect(port);
		NexoSimulator.run();
		try {
			assertTrue(Communication.SetupuSSL());
			assertTrue(Communication.AuthorizeConnection("1024"));
			assertTrue(Communication.CheckConnection());

			// the sample project's light in the kitchen
			assertEquals("CMD OK", StandIn.ask("system C 'swiatlo_kuchnia'?"));
			// The sample project's starting state for this light is not fixed, so either 0 or 1 is
			// accepted before the light is set to 0.
			assertTrue(StandIn.ask("get").matches("~00000000:swiatlo_kuchnia [01]"));
			assertEquals("CMD OK", StandIn.ask("system C 'swiatlo_kuchnia' 0"));
			assertEquals("CMD OK", StandIn.ask("system C 'swiatlo_kuchnia'?"));
			assertEquals("~00000000:swiatlo_kuchnia 0", StandIn.ask("get"));
			// a logic action, as resources.Logic sends it
			assertEquals("CMD OK", StandIn.ask("system L akcja"));
		} finally {
			Communication.ClosePort();
		}
		waitForTheEnd();
		assertFalse("a client that leaves ends the simulation", NexoSimulator.isRunning());
		NexoSimulator.ClosePort();
	}

	@Test
	public void aClientThatLeavesDuringTheHandshakeEndsTheSimulation() throws Exception {
		RunningApp.start();
		int port = openTheSimulator();
		connect(port);
		NexoSimulator.run();
		// Reading the greeting shows that the handshake has begun; the port is then closed without
		// SetupuSSL ever answering it.
		assertTrue(Communication.read().startsWith("Welcome"));
		Communication.ClosePort();
		waitForTheEnd();
		assertFalse("a client that leaves before it answers ends the simulation", NexoSimulator.isRunning());
		NexoSimulator.ClosePort();
	}

	@Test
	public void theSimulatorServesAClientThatConnectsAfterItIsRun() throws Exception {
		RunningApp.start();
		int port = openTheSimulator();
		NexoSimulator.run();
		// Gives the simulator 200 ms to start waiting before the client connects.
		Thread.sleep(200);
		connect(port);
		try {
			assertTrue(Communication.SetupuSSL());
			assertTrue(Communication.AuthorizeConnection("1024"));
			assertTrue(Communication.CheckConnection());
		} finally {
			Communication.ClosePort();
		}
		waitForTheEnd();
		assertFalse(NexoSimulator.isRunning());
		NexoSimulator.ClosePort();
	}
}
