package com.m123.chat.android.library.http.contact;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

/**
 * Contact delete
 */
public class DeleteContact extends LoggedRequest {
	
	/** The function that can be called to the server (unblock) **/
	private static final String HTTP_FUNCTION_BLOCKED = "blacklist/remove";
	/** The function that can be called to the server (remove buddy) **/
	private static final String HTTP_FUNCTION_BUDDY = "buddy/remove";
	/** The sax handler which will read the response **/
	private SaxEmptyHandler saxHandler;
	
	/**
	 * Delete current contact
	 * @param configurationId The configuration id
	 * @param sessionIdentifier The session id
	 * @param contactType The contactType (0 for a buddy, otherwise blocked)
	 * @param profileId The profile id
	 */
	public DeleteContact(String configurationId, String sessionIdentifier, int contactType, int profileId) {
		// Only 0 removes a buddy; any other contactType removes the user from the blacklist.
		super(contactType == 0 ? HTTP_FUNCTION_BUDDY : HTTP_FUNCTION_BLOCKED, sessionIdentifier, configurationId);
		saxHandler = new SaxEmptyHandler();
		
		// Unlike AddContact, profileId is always sent, even when it is zero or negative.
		addArguments("profileId", Integer.toString(profileId));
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
