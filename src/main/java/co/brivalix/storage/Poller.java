/*
 * Creating a Poller starts a background thread at once. The thread repeatedly calls tick and then
 * waits on a FrameTicker, for as long as its volatile stopped flag stays false.
 */
package co.brivalix.storage;

import co.brivalix.timing.FrameTicker;

public class Poller {
	private PollThread thread;
	public Poller()
	{
		this.thread = new PollThread();
		this.thread.start();
	}
	
	private final class PollThread extends Thread
	{
		private volatile boolean stopped = false;
		FrameTicker ticker = new FrameTicker(false);
		public PollThread()
		{
			
		}
		public void run()
		{
			while(!this.stopped)
			{
				tick();
				// An interrupt while waiting is caught and ignored, so it does not end the loop.
				try {
					ticker.waitForTick();
				} catch (InterruptedException e) {
				}

			}
		}
		
		private void tick()
		{
			
		}
	}
	
}
