/*
 * Sends one SMS through the running SmsLoop and returns "OK", or "FAILURE " plus the exception,
 * which is also logged.
 */
package obtenia.sms;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class SmsSender
{
    private static Logger log = Logger.getLogger ( SmsSender.class.getName() );

    public static String sendSms ( String phonenr, String msgtext ) {
        try {
            SmsLoop.theSmsLoop().writeSms(phonenr,msgtext);
            return "OK";
        }
        catch (Exception ex) {
			log.log(Level.SEVERE,"sendSms failure",ex);
			return "FAILURE " + ex;
        }
    }
    
}
