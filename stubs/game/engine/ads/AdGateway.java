/*
 * Stand-in for the operator billing/SMS service, which cannot be had. It sends nothing and always
 * answers unpaid.
 */
package game.engine.ads;

import javax.microedition.midlet.MIDlet;

import app.game.GameController;

/**
 * Single-message mode; every payment request is answered unpaid, about a second later and on
 * another thread.
 */
public class AdGateway implements AdManager {
	private final GameController controller;
	private MIDlet midlet;

	public AdGateway(GameController c) {
		this.controller = c;
	}

	public void start(MIDlet m) {
		this.midlet = m;
	}

	public int getType() {
		return 1;
	}

	public void requestPay(int count, String a, String b) {
		answerUnpaid();
	}

	public void sendSms(String to, String body) {
		answerUnpaid();
	}

	/**
	 * The caller is still opening its "sending" message, so the answer comes later and on
	 * another thread.
	 */
	private void answerUnpaid() {
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				AdGateway.this.controller.onPayResult(-1);
			}
		}).start();
	}
}
