package com.m123.chat.android.library.business.thread;

import android.os.Handler;
import android.os.Message;

/**
 * Daemon thread that, every timer seconds, posts what 999014 and then pauses until setPause(false)
 * resumes it.
 */
public class InterstitialAdThread extends Thread {

	private Handler handler = null;		//main class handler
	private int timer = 0;				// time in second
	private boolean running = true;	// running state
	private boolean pause = false;		// pause state

	/*
	 * Constructors
	 */
	private InterstitialAdThread(String name) {
		this.handler = null;
		this.timer = 0;
		setName(name);
		// close the thread at the end of the application
		setDaemon(true);
	}

	public InterstitialAdThread(Handler handler, int timer) {
		this("interstitial-ad");
		this.handler = handler;
		this.timer = timer;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	synchronized public void start() {
		super.start();
		this.running = true;
		this.pause = false;
	}

	@Override
	synchronized public void run() {
		// While paused this loop looks at the flag again each second, until resumed or shut down.
		while(this.running) {
			if(!this.pause) {
				sleep(timer);
				refresh();
			} else {
				sleep(1);
			}
		}
	}

	/**
	 * refresh Ads when the time is over.
	 */
	private void refresh() {
		if(this.running && !this.pause) {
			// Pausing before posting makes one message per interval.
			this.pause = true;
			// send message to the main class
			Message message = new Message();
			message.what = 999014;
			handler.sendMessage(message);
		}
	}

	/**
	 * sleep the thread.
	 */
	private void sleep(int timer) {
		try {
			synchronized (this) {
				// waiting the time of the timer
				if (timer == 0) {
					this.wait(1000);
				} else {
					this.wait(timer * 1000);
				}
			}
		} catch (InterruptedException e) {
			// close the thread
			shutdown();
		}
	}

	/**
	 * Close the thread.
	 */
	public void shutdown() {
		// Does not notify, so a pending wait runs to its full timeout before the loop sees the
		// flag.
		this.running = false;
		this.pause = true;
	}

	/*************************
	 *** Getters & Setters ***
	 *************************/
	public boolean isPause() {
		return pause;
	}

	public void setPause(boolean pause) {
		this.pause = pause;
	}

	public int getTimer() {
		return timer;
	}

}
