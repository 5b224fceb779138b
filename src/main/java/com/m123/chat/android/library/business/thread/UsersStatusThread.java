/*
 * Runs a daemon loop that refreshes the online flag of the other user in each dialog held by the
 * application manager. Each pass copies the manager's dialog table. It asks the manager for a live
 * user per persistent id, sets the connected flag, and writes the dialog back. Pauses use wait on
 * the thread's own monitor, so shutdown's notifyAll can cut them short.
 */
package com.m123.chat.android.library.business.thread;

import android.text.TextUtils;

import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.User;

import java.util.Enumeration;
import java.util.Hashtable;

public class UsersStatusThread extends Thread {

	private boolean running = false;	// running state

	/*
	 * Constructors
	 */
	public UsersStatusThread() {
		setName("users-status-update");
		// close the thread at the end of the application
		setDaemon(true);
	}

	private void sleep(int timer) {
		try {
			synchronized(this) {
				// The timer is in seconds, so 30 waits 30000 ms; an interrupt ends the loop
				// through shutdown.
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
		super.start();
		this.running = true;
	}

	@Override
	public void run() {
		synchronized(this) {
			// Set here as well because run can begin before start has set the flag after
			// super.start.
			this.running = true;
		}
		int sleepTime = 1;
		// infinite loop
		while(this.running) {
			try {
				// Iterating a copy keeps each pass on a fixed set of dialogs while addDialog below
				// changes the manager's table.
				Hashtable<String, Dialog> dialogs = new Hashtable<String, Dialog>(ChatApplication.getInstance().getManager().getDialogs());
				// refresh the connection status of every dialog user
				if(dialogs.size() > 0) {
					Enumeration<String> enumeration = dialogs.keys();
					String jid;
					while(enumeration.hasMoreElements()) {
						if(this.running) {
							jid = enumeration.nextElement();
							Dialog dialog = dialogs.get(jid);
							if(dialog != null) {
								// get user presence online
								String userId = dialog.getOtherUser().getPersistentId();
								if(!TextUtils.isEmpty(userId)) {
									User user = ChatApplication.getInstance().getManager().getUserToLive(userId);
									if(user != null) {
										dialog.getOtherUser().setConnected(user.getConnected());
									} else {
										dialog.getOtherUser().setConnected(false);
									}

									// refresh dialog object into the hashtable
									Dialog currentDialog = ChatApplication.getInstance().getManager().getDialog(jid);
									if(currentDialog != null) {
										// The manager's current dialog is updated rather than the
										// snapshot copy, so only its other user is replaced and
										// other changes since the snapshot are kept.
										currentDialog.setOtherUser(dialog.getOtherUser());
										ChatApplication.getInstance().getManager().addDialog(userId, currentDialog);
									}
								}
							}
							// One second between users, so a pass over 40 dialogs takes about 40
							// seconds before the pass pause.
							sleep(sleepTime);
						} else {
							break;
						}
					}
				}

				if(!this.running) {
					break;
				} else if (dialogs.size() > 50) {
					sleep(60);
				} else {
					sleep(30);
				}

			} catch (Exception ex) {
				// if an error occurs
				if(this.running)
					sleep(60);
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

}
