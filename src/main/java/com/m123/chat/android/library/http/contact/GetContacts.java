package com.m123.chat.android.library.http.contact;

import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxUsersHandler;

import java.util.ArrayList;

import org.xml.sax.XMLReader;

/**
 * Lists buddies, blacklisted users or followers of the session user.
 */
public class GetContacts extends LoggedRequest {
	/** The function that can be called to the server (buddies) **/
	private static final String HTTP_FUNCTION_BUDDIES = "buddies/get";
	/** The function that can be called to the server (blocked) **/
	private static final String HTTP_FUNCTION_BLOCKEDS = "blacklist/get";
	/** The function that can be called to the server (followers) **/
	private static final String HTTP_FUNCTION_FOLLOWERS = "followers/get";
	/** The sax handler which will read the response **/
	private SaxUsersHandler saxHandler;
	/** The users parsed **/
	private ArrayList<User> users;
	
	/**
	 * Instantiate the HttpRequest
	 * @param configurationId The configurationId to retrieve the role
	 * @param sessionIdentifier The sessionId to retrieve informations of the current user
	 * @param contactType The type of call (0 for buddies, 1 for blocked, otherwise followers)
	 */
	public GetContacts(String configurationId, String sessionIdentifier, int contactType) {
		// 0 selects buddies, 1 selects blacklisted users, and any other value, including
		// negatives, selects followers.
		super(contactType == 0 ? HTTP_FUNCTION_BUDDIES : contactType == 1 ? HTTP_FUNCTION_BLOCKEDS : HTTP_FUNCTION_FOLLOWERS, sessionIdentifier, configurationId);
		// Starts empty so getUsers returns a list before parsing; afterParsing replaces it.
		users = new ArrayList<User>();
		saxHandler = new SaxUsersHandler();
	}
	
	/**
	 * Set the sax handler before parsing
	 * @param xr the {@link XMLReader}
	 */
	@Override
	protected void beforeParsing(XMLReader xr) {
		xr.setContentHandler(saxHandler);
	}

	/**
	 * Retrieve the users after parsing finished 
	 */
	@Override
	protected void afterParsing() {
		// Replaces the list with the handler's result, which can be a different object.
		users = saxHandler.getUsers();
	}

	/**
	 * Retrieve the sax handler
	 */
	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}

	/**
	 * Return the users parsed
	 * @return The {@link User}s
	 */
	public ArrayList<User> getUsers() {
		return users;
	}
}
