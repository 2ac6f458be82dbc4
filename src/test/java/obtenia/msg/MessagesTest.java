/*
 * Checks message delivery through Helper's sender and receiver. With a database and multicast
 * configured, an out-of-stock article alert and a system ping must reach the listeners. Without
 * them, a LocalSender message must already be delivered when sendMessage returns. Listeners push
 * what they receive into a blocking queue, and the test polls it in the order the messages are
 * expected.
 */
package obtenia.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import obtenia.dao.ArticleBean;
import obtenia.util.Helper;
import obtenia.util.ObteniaCfg;

public class MessagesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void stockAlertAndPingTravelOverMulticastToEveryListener() throws Exception {
		Helper h = Helper.singleton();
		// The fourth argument is the database port, and the temporary folder is the data
		// directory, so each test runs on its own database.
		h.instance(new ObteniaCfg(true, tmp.newFolder().getPath(), null, 19311, null, false));
		h.runDbIfConfigured();
		h.runMulticastIfConfigured();
		// Without multicast the polls below would only time out after ten seconds each, so this
		// fails early with a clearer cause.
		assertTrue(h.isMulticast());

		BlockingQueue<String> got = new LinkedBlockingQueue<String>();
		h.receiver.addListener(Sender.TYPE_TEXT, (type, from, msg) -> got.add(msg));
		// il "srvstart" del proprio avvio puo' arrivare dopo: qui contano solo ping e pong
		h.receiver.addListener(Sender.TYPE_SYS, (type, from, msg) -> {
			if (!"srvstart".equals(msg))
				got.add(from + " " + msg);
		});

		ArticleBean birra = new ArticleBean();
		birra.setShort_Desc("Birra");
		birra.setArt_real_qt(0);
		h.sender.articleQtAlert(birra);
		// poll returns null after the timeout instead of blocking forever. The alert text is the
		// short description followed by FINITO when the real quantity is zero.
		assertEquals("Birra FINITO", got.poll(10, TimeUnit.SECONDS));

		// Pong risponde al ping
		String me = h.obteniaCfg.getHostName();
		// The sending host hears its own ping and then the pong it answers with, both carrying
		// this host's name as the sender.
		h.sender.sendMessage(Sender.TYPE_SYS, "ping");
		assertEquals(me + " ping", got.poll(10, TimeUnit.SECONDS));
		assertEquals(me + " pong", got.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void localSenderDeliversOnTheCallingThread() throws Exception {
		Helper h = Helper.singleton();
		h.instance(new ObteniaCfg(false, null, null, 19312, null, false));
		BlockingQueue<String> got = new LinkedBlockingQueue<String>();
		h.receiver.addListener(Sender.TYPE_ALL, (type, from, msg) -> got.add(type + " " + msg));
		new LocalSender().sendMessage(Sender.TYPE_DBSEAT, "seat table changed");
		// poll without a timeout returns null unless delivery already happened on the calling
		// thread. Here TYPE_DBSEAT prints as 5.
		assertEquals("5 seat table changed", got.poll());
	}
}
