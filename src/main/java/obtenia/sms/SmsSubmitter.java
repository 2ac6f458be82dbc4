/*
 * Hands each received message to CupidoSms.storeAndEvaluateSms, whose result is only logged, and
 * calls dePending once after each batch.
 */
package obtenia.sms;

import java.util.logging.Logger;

import obtenia.biz.CupidoSms;

// dal gate arriva sms per sms; spedisce a cupido

public final class SmsSubmitter
{
	private static Logger log = Logger.getLogger ( SmsSubmitter.class.getName() );

	public void putOne ( String t_originator, String t_text ) throws Exception {

		String res = CupidoSms.singleton().storeAndEvaluateSms(t_originator,t_text);
		log.info ( "cupido result=" + res );
	}


	public void putEnd () throws Exception {
		CupidoSms.singleton().dePending();
	}

	
}
