package com.m123.chat.android.library.business.thread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.m123.chat.android.library.application.ChatApplication;

/**
 * Daemon thread that polls the live user counter every 45 seconds and posts it to the handler.
 */
public class ConnectedCountThread extends Thread {

	private boolean running = false;	// running state
	private Handler handler = null;		//main class handler
	private int sex = -1;				// gender criteria of the connected count

	/*
	 * Constructors
	 */
	private ConnectedCountThread() {
		setName("connected-count");
		// close the thread at the end of the application
		setDaemon(true);
	}

	public ConnectedCountThread(Handler handler, int sex) {
		this();
		this.handler = handler;
		this.sex = sex;
	}

	private void sleep() {
		try {
			synchronized(this) {
				// sleep 45 seconds
				this.wait(45000);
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
		super.start();
		this.running = true;
	}

	@Override
	public void run() {
		synchronized(this) {
			this.running = true;
		}

		// infinite loop
		while(this.running) {
			try {
				int count = ChatApplication.getInstance().getManager().getUsersWithCriteriaToLiveCounter(sex);
				Message message = new Message();
				// The code goes in arg1, not what, and the count is boxed into obj; receivers must
				// read those fields.
				message.arg1 = 999013;
				message.obj = count;
				message.setData(new Bundle());
				handler.sendMessage(message);
			} catch (Exception e) {
				// if an error occurs retry the call
			}

			// sleep the thread
			if(this.running) {
				// The wait is skipped once shutdown ran, so the loop ends without a 45 second
				// delay.
				sleep();
			}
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

	/**
	 * Not synchronized; the new value is used from the next poll.
	 */
	public void setSex(int sex) {
		this.sex = sex;
	}

}
