// Stand-in for the SMSLib library, with no GSM modem behind it: only the members this project
// calls, so that it compiles and fails clearly at run time.
package org.smslib;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Sends and receives SMS through its gateways. No gateway here has a modem behind it, so
 * startService always throws, readMessages finds nothing and sendMessage always throws.
 */
public class Service {

	private final List<AGateway> gateways = new ArrayList<AGateway>();
	private IGatewayStatusNotification statusNotification;

	public void addGateway(AGateway gateway) {
		gateways.add(gateway);
	}

	public void setGatewayStatusNotification(IGatewayStatusNotification notification) {
		this.statusNotification = notification;
	}

	/** The stand-in has no settings of its own: an empty set. */
	public Properties getSettings() {
		return new Properties();
	}

	/**
	 * Tries to start every gateway. Each is reported STOPPED to STARTING, then back to STOPPED when
	 * it fails, and the first failure is thrown.
	 */
	public void startService() throws Exception {
		if (gateways.isEmpty())
			throw new Exception("no modem: the service has no gateway");
		for (AGateway gateway : gateways) {
			setStatus(gateway, AGateway.GatewayStatuses.STARTING);
			try {
				gateway.start();
			} finally {
				setStatus(gateway, AGateway.GatewayStatuses.STOPPED);
			}
		}
	}

	/** Nothing is ever started, so there is nothing to stop. */
	public void stopService() throws Exception {
		for (AGateway gateway : gateways)
			setStatus(gateway, AGateway.GatewayStatuses.STOPPED);
	}

	/** Adds the messages found to msgList and returns how many: none, with no modem. */
	public int readMessages(List<InboundMessage> msgList, InboundMessage.MessageClasses msgClass) throws Exception {
		return 0;
	}

	/** No modem holds any message, so none is deleted. */
	public boolean deleteMessage(InboundMessage msg) throws Exception {
		return false;
	}

	/** Always throws: there is no modem to send through. */
	public void sendMessage(OutboundMessage msg) throws Exception {
		throw new Exception("no modem: cannot send SMS to " + msg.recipient);
	}

	private void setStatus(AGateway gateway, AGateway.GatewayStatuses newStatus) {
		AGateway.GatewayStatuses oldStatus = gateway.status;
		gateway.status = newStatus;
		if (statusNotification != null && oldStatus != newStatus)
			statusNotification.process(gateway.getGatewayId(), oldStatus, newStatus);
	}
}
