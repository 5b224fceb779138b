package com.m123.chat.android.library.http.contact;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

/**
 * Adds a user as a buddy or to the blacklist, depending on contactType.
 */
public class AddContact extends LoggedRequest {
	
	/** The function that can be called to the server (block) **/
	private static final String HTTP_FUNCTION_BLOCKED = "blacklist/add";
	/** The function that can be called to the server (buddy) **/
	private static final String HTTP_FUNCTION_BUDDY = "buddy/add";
	/** The sax handler which will read the response **/
	private final SaxEmptyHandler saxHandler;
	
	/**
	 * Add the contact
	 * @param configurationId The configurationId to retrieve the role
	 * @param sessionIdentifier The sessionId to know who is connected
	 * @param contactType The contactType (0 for a buddy, otherwise blocked)
	 * @param profileId The profileId of the user
	 * @param volatileId The volatile id of the user
	 */
	public AddContact(String configurationId, String sessionIdentifier, int contactType, int profileId, long volatileId) {
		// Only 0 selects the buddy endpoint; every other value, including negatives, blacklists
		// the user.
		super(contactType == 0 ? HTTP_FUNCTION_BUDDY : HTTP_FUNCTION_BLOCKED, sessionIdentifier, configurationId);
		saxHandler = new SaxEmptyHandler();
		
		// An id of zero or less is left out, so the user can be given by profileId, by volatileId,
		// or by both.
		if (profileId > 0)
			addArguments("profileId", Integer.toString(profileId));
		if (volatileId > 0)
			addArguments("volatileId", Long.toString(volatileId));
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
	 * Retrieve the sax handler
	 */
	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}

	/**
	 * Nothing to do after parsing is finished
	 */
	@Override
	protected void afterParsing() {
		
	}
}
