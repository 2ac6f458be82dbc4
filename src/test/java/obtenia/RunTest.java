/*
 * Runs the program twice as separate processes on one data folder. The first run is a server that
 * creates the database; the test waits for its console, then a second client process stops it with
 * -shutdown, and both must exit with 0. The second run uses the same folder with a wrong admin
 * password and must exit with 2 and a refusal message, without creating the database again.
 */
package obtenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RunTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void serverCreatesDatabaseRefusesWrongPasswordAndLogsOnAdmin() throws Exception {
		File dir = tmp.newFolder();
		String datadir = new File(dir, "data").getPath();

		// primo avvio: crea il database, admin entra con la password vuota; -shutdown lo spegne
		ObteniaProcess server = new ObteniaProcess(dir, "-nogui", "-datadir", datadir, "-dbport", "19301", "-user", "admin", "-password", "-");
		// The server only ends when the shutdown client stops it, so its console must answer
		// before the client is started.
		ObteniaProcess.awaitConsole("localhost:8073");
		ObteniaProcess stop = new ObteniaProcess(dir, "-nogui", "-clientof", "localhost", "-shutdown", "1", "-user", "admin", "-password", "-");
		int rc = stop.waitFor();
		assertEquals(stop.output(), 0, rc);
		rc = server.waitFor();
		assertEquals(server.output(), 0, rc);
		assertTrue(server.output(), server.output().contains("Creating DB"));
		assertFalse(server.output(), server.output().contains("SEVERE: failure"));

		// secondo avvio sulla stessa cartella: riusa il database e rifiuta la password sbagliata
		ObteniaProcess wrong = new ObteniaProcess(dir, "-nogui", "-datadir", datadir, "-dbport", "19301", "-user", "admin", "-password", "sbagliata");
		// No console wait here: with the wrong password the process must end by itself within the
		// 120-second limit of waitFor.
		rc = wrong.waitFor();
		assertEquals(wrong.output(), 2, rc);
		assertTrue(wrong.output(), wrong.output().contains("Password non valida"));
		assertFalse(wrong.output(), wrong.output().contains("Creating DB"));
	}
}
