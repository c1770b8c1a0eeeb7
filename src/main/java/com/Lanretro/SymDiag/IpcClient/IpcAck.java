package com.Lanretro.SymDiag.IpcClient;

import java.util.concurrent.CountDownLatch;

/**
 * Registered with IpcClient.addAck; the host's Ack packet for the session calls done().
 */
public class IpcAck {
	private final CountDownLatch acked = new CountDownLatch(1);

	public void done() {
		acked.countDown();
	}

	public void waitForDone() throws InterruptedException {
		acked.await();
	}
}
