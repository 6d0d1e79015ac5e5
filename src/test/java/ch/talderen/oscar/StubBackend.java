package ch.talderen.oscar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Starts the backend stand-in (stubs/backend.py) on the port the app's base URLs name, as a
 * child process of the test run; restart() gives a fresh state seeded from stubs/seed.json.
 */
public final class StubBackend {

	public static final int PORT = 8765;
	/**
	 * Robolectric loads this class once per sandbox (per test configuration, e.g. a graphics
	 * mode), so the running process is kept where every sandbox's copy finds and stops it.
	 */
	private static final String PROCESS_KEY = StubBackend.class.getName() + ".process";

	static {
		Runtime.getRuntime().addShutdownHook(new Thread(StubBackend::stop));
	}

	private StubBackend() {
	}

	public static synchronized void restart() throws IOException {
		stop();
		Process process = new ProcessBuilder("python3", "stubs/backend.py", "--port",
				String.valueOf(PORT)).redirectErrorStream(true).start();
		System.getProperties().put(PROCESS_KEY, process);
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		String line;
		while ((line = out.readLine()) != null && !line.startsWith("listening on")) {
			// skip anything printed before the server is ready
		}
		if (line == null) {
			throw new IOException("the backend stand-in did not start");
		}
		// keep draining its log, so the process never blocks on a full pipe
		Thread drain = new Thread(() -> {
			try {
				while (out.readLine() != null) {
				}
			} catch (IOException e) {
				// the process ended
			}
		});
		drain.setDaemon(true);
		drain.start();
	}

	public static synchronized void stop() {
		Process process = (Process) System.getProperties().remove(PROCESS_KEY);
		if (process != null) {
			process.destroy();
			try {
				process.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
