package communication;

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
		port = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1));
	}

	@Override
	public void close() {
		process.destroy();
	}
}
