// Stand-in for the SMSLib library, with no GSM modem behind it: only the members this project
// calls, so that it compiles and fails clearly at run time.
package org.smslib;

/** Told by Service each time one of its gateways changes status. */
public interface IGatewayStatusNotification {

	void process(String gatewayId, AGateway.GatewayStatuses oldStatus, AGateway.GatewayStatuses newStatus);
}
