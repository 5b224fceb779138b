package com.m123.chat.android.library.http.core;

import android.os.Handler;

/**
 * Requête devant répondre à une authentification.
 * 
 */
public abstract class LoggedRequest extends Request {
	/**
	 * Constructeur par défaut
	 * 
	 * @param function
	 * 		Nom de la fonction sur le serveur distant
	 */
	protected LoggedRequest(Handler UIthreadHandler, String function, String sessionIdentifier, String bundleId) {
		super(UIthreadHandler, function, bundleId);
		// Every logged request carries the session identifier as a plain argument, added right
		// after the base request is built.
		addArguments("sessionIdentifier", sessionIdentifier);
	}

	protected LoggedRequest(String function, String sessionIdentifier, String bundleId) {
		// Without a UI thread handler, this request has no handler to notify.
		this(null, function, sessionIdentifier, bundleId);
	}
}
