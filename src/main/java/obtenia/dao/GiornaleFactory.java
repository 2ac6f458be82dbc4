/*
 * Clears the giornale_cassa table and announces changes through the shared Helper sender.
 * fireListeners sends type 12 for 'C' and type 13 for any other code, so the 'D' sent by
 * resetAllMovimenti goes out as type 13.
 */
package obtenia.dao;

import java.sql.Connection;
import java.util.logging.Logger;

import obtenia.util.Helper;

public final class GiornaleFactory {
	private static Logger log=Logger.getLogger(GiornaleFactory.class.getName());
	public static void resetAllMovimenti()
	throws Exception {
		Connection dbc=DbUtils.getConnection();
		try {
			int cnt=DbUtils.genericUpdate(dbc, "delete from giornale_cassa");
			log.info(cnt+" giornale_cassa deleted");
			fireListeners('D');
		} catch (Exception ex) {
			log.severe("exc=" + ex);
			throw ex;
		} finally {
			DbUtils.closeConnection(null, null, dbc);
		}
	}
	public static void fireListeners(char idtype)
	throws Exception {
		if (idtype=='C') {
			Helper.singleton().sender.sendMessage((byte) 12,"new ticket");
		} else {
			Helper.singleton().sender.sendMessage((byte) 13,"upd ticket");
		}
	}
}
