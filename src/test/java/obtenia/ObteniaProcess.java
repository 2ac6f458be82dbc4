/*
 * Starts obtenia.Run in a child JVM that uses the test's own java.home and classpath, with stderr
 * merged into a temporary log file. A test then either waits for the process to exit and reads its
 * log, or calls awaitConsole to poll a running server's web console until an admin login succeeds.
 */
package obtenia;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import obtenia.biz.LoginHelper;

/** Avvia obtenia.Run in un processo a parte, come lo lancia l'utente. */
final class ObteniaProcess {
	final Process process;
	final File log;

	ObteniaProcess(File dir, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "obtenia.Run"));
		cmd.addAll(Arrays.asList(args));
		log = File.createTempFile("obtenia", ".log", dir);
		// Sending all output to a file means the child never blocks on a full pipe, and output()
		// can read the whole log after the process ends.
		process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
	}

	int waitFor() throws Exception {
		if (!process.waitFor(120, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new AssertionError("still running:\n" + output());
		}
		return process.exitValue();
	}

	String output() throws Exception {
		return new String(Files.readAllBytes(log.toPath()));
	}

	/** attende che la web console del server risponda al login di admin */
	static void awaitConsole(String hostPort) throws Exception {
		for (int i = 0; ; i++) {
			try {
				LoginHelper.wget_sys_login(hostPort, "admin", "");
				return;
			} catch (Exception e) {
				// The login is retried every 500 ms while i is at most 120, about a minute in all;
				// after that the last failure is rethrown to the test.
				if (i > 120)
					throw e;
				Thread.sleep(500);
			}
		}
	}
}
