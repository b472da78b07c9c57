package communication;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/** The central unit's stand-in from stubs/, started for a test on a free port of this machine. */
public final class StandIn implements AutoCloseable {

	public final int port;
	private final Process process;

	public StandIn(String... options) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
			new File(System.getProperty("project.root"), "stubs/CentralUnitStub.java").getPath(), "--port", "0"));
		cmd.addAll(List.of(options));
		process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		// The port is whatever follows the last colon, e.g. a line ending in ":40123" gives 40123.
		// No line at all throws NullPointerException.
		port = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1));
	}

	/**
	 * Opens the Ethernet port to the stand-in and runs the handshake and login as ConnectingDialog
	 * does; the login's result.
	 */
	public boolean connect(boolean ussl, String password) {
		Communication.setType(1);
		Communication.setuSSLused(ussl);
		EthPortCommunication.SetupActIPandPass("127.0.0.1:" + port, password);
		// The order is fixed: open the port, then the uSSL handshake (a no-op check when unused),
		// then the login.
		assertTrue(EthPortCommunication.OpenPort());
		assertTrue(Communication.SetupuSSL());
		return Communication.AuthorizeConnection(password);
	}

	/** Sends one command as SwitchWidget does and reads the reply. */
	public static String ask(String command) {
		assertTrue(Communication.send("@00000000:" + command + "\0"));
		return Communication.read();
	}

	@Override
	public void close() {
		process.destroy();
	}
}
