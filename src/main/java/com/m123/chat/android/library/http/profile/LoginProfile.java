/*
 * Logs in with a login and password and keeps what the server returns. That includes the user,
 * buddy and block lists, the count of new followers, and the session identifier. No session is
 * passed to super, because this request creates one. The handler set in beforeParsing collects the
 * response, and afterParsing copies its results into the fields the getters expose.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxLoginProfileHandler;

import java.util.ArrayList;

import org.xml.sax.XMLReader;

/**
 * Get a profile from a login.
 */
public class LoginProfile extends Request {
	private final static String HTTP_FUNCTION = "login";
	private SaxLoginProfileHandler saxHandler;
	private String sessionIdentifier;
	private User user;
	private ArrayList<User> buddyList;
	private ArrayList<User> blackList;
	private int nbNewFollowers;

	/**
	 * Log in with a login and a password.
	 */
	public LoginProfile(String httpConfigurationId, String login,
			String password) {
		super(null, HTTP_FUNCTION, httpConfigurationId);

		// Defaults give getters a null user and session, empty lists and zero followers until
		// afterParsing runs.
		user = null;
		buddyList = new ArrayList<User>();
		blackList = new ArrayList<User>();
		nbNewFollowers = 0;
		sessionIdentifier = null;

		saxHandler = new SaxLoginProfileHandler();

		addArguments("login", login);
		addArguments("password", password);
		addArguments("configurationId", httpConfigurationId);
	}

	@Override
	protected void afterParsing() {
		// Every field is overwritten here with the handler's values, replacing the empty lists the
		// constructor created.
		user = saxHandler.getUser();
		buddyList = saxHandler.getBuddyList();
		blackList = saxHandler.getBlackList();
		nbNewFollowers = saxHandler.getNbNewFollowers();
		// Stays null when no session identifier is parsed from the response.
		sessionIdentifier = saxHandler.getSessionIdentifier();
	}

	@Override
	protected void beforeParsing(XMLReader xr) {
		xr.setContentHandler(saxHandler);
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}

	public User getUser() {
		return user;
	}

	public String getSessionIdentifier() {
		return sessionIdentifier;
	}

	public ArrayList<User> getBuddyList() {
		return buddyList;
	}

	public ArrayList<User> getBlackList() {
		return blackList;
	}

	public int getNbNewFollowers() {
		return nbNewFollowers;
	}
}
