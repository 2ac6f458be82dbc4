// Stand-in for the SMSLib library, with no GSM modem behind it: only the members this project
// calls, so that it compiles and fails clearly at run time.
package org.smslib;

/** An SMS to send: the recipient's number and the text. */
public class OutboundMessage {

	final String recipient;
	final String text;

	public OutboundMessage(String recipient, String text) {
		this.recipient = recipient;
		this.text = text;
	}
}
