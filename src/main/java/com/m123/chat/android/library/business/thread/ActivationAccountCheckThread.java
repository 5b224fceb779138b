package com.m123.chat.android.library.business.thread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.m123.chat.android.library.application.ChatApplication;

/**
 * Daemon thread that checks the profile state once at start and once after a delay, notifying the
 * handler with what 999015.
 */
public class ActivationAccountCheckThread extends Thread {

	private boolean running = false;	// running state
	private Handler handler = null;		//main class handler

	/*
	 * Constructors
	 */
	private ActivationAccountCheckThread() {
		setName("activation-account-check");
		// close the thread at the end of the application
		setDaemon(true);
	}

	public ActivationAccountCheckThread(Handler handler) {
		this();
		this.handler = handler;
	}

	/**
	 * Seconds are turned into milliseconds; shutdown's notifyAll wakes this wait early.
	 */
	private void sleep(int timer) {
		try {
			synchronized(this) {
				this.wait(timer * 1000);
			}
		} catch (InterruptedException e) {
			// close the thread
			shutdown();
		}
	}

	@Override
	public /**
	 * {@inheritDoc}
	 */
	synchronized void start() {
		// Running is set after super.start, so run also sets it to avoid a race where the flag is
		// still false.
		super.start();
		this.running = true;
	}

	@Override
	public void run() {
		synchronized(this) {
			this.running = true;
		}

		// check if the account is enabled on the start of the thread
		int state = ChatApplication.getInstance().getManager().getMyProfileState();
		if(state != 0) {
			// Bit 0x200 set means the handler is alerted at once and the delayed check is skipped.
			if((state & 0x200) == 512) {
				// alert the main class
				Message message = new Message();
				message.what = 999015;
				message.setData(new Bundle());
				// stop the thread
				this.running = false;
				handler.sendMessage(message);
				// close the thread
				shutdown();
			}
		}

		// single check after the configured delay
		if(this.running) {
			// sleep the thread
			try {
				// defined the timer to wait before checking again
				sleep(ChatApplication.getInstance().getManager().getConfiguration().getCheckStateAfterConnectionTime());
			} catch(Exception e) {
				// sleep default 2 minutes and 20 seconds
				sleep(140);
			}

			// Cleared before the second check so this path runs only once.
			this.running = false;
			state = ChatApplication.getInstance().getManager().getMyProfileState();
			if(state != 0) {
				// Alerts when both bits of 0x108 are set, or bit 0x200.
				if(((state & 0x108) == 264) || ((state & 0x200) == 512)) {
					// alert the main class
					Message message = new Message();
					message.what = 999015;
					message.setData(new Bundle());
					handler.sendMessage(message);
				}
			}
			// close the thread
			shutdown();
		}

	}

	/**
	 * Close the thread.
	 */
	public void shutdown() {
		synchronized(this) {
			this.running = false;
			this.notifyAll();
		}
	}

}
