/*
 * Stand-in for the operator billing/SMS service, which cannot be had. It sends nothing; see
 * AdGateway, which always answers unpaid.
 */
package game.engine.ads;

import javax.microedition.midlet.MIDlet;

/**
 * The billing service as the game calls it.
 */
public interface AdManager {
	void start(MIDlet m);

	/**
	 * 0: pay through requestPay; 1: pay by one SMS through sendSms.
	 */
	int getType();

	void requestPay(int count, String a, String b);

	void sendSms(String to, String body);
}
