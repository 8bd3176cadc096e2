/*
 * A daemon thread started by the constructor sleeps _ms, then sets the inherited state to 0 when
 * counting up, otherwise 2; destroy nulls _thread so that step is skipped.
 */
package com.zentera.util.synch;

public class Timer extends Synch
implements Runnable {
	long		_ms;
	volatile Thread	_thread;
	boolean	_fCountUp;
	
	public Timer(long ms) {
		this(ms, true);
	}
	
	public Timer(long ms, boolean fCountUp) {
		super(fCountUp ? 2 : 0);

		_fCountUp	= fCountUp;
		_ms			= ms;
		
		_thread = new Thread(this);
		_thread.setDaemon(true);
		_thread.start();
		}
		
	void	gain(Thread t) {
		super.gain(t);
		// Removes t's ownership entry straight after gaining.
		_hashOwnership.remove(t);
		}
		
	public void run() {
		if (null == _thread)
			return;
			
		try {
			Thread.sleep(_ms);
			}
		catch (Exception e) {
			}
			
		if (null == _thread)
			return;
		
		setState(_fCountUp ? 0 : 2);
		}
		
	public synchronized void destroy() {
		super.destroy();
		_thread = null;
		}
	}
