package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxIntHandler;

import org.xml.sax.XMLReader;

/**
 * Count the number of reminders.
 */
public class ActivationProfileReminderCount extends LoggedRequest {
	private static final String HTTP_FUNCTION = "activationremindercount";
	private Integer count = null;
	private final SaxIntHandler saxHandler;

	/**
	 * Count the number of reminders
	 * 
	 * @param configurationId
	 *            The HTTP configuration
	 * @param sessionIdentifier
	 *            The sessionId
	 */
	public ActivationProfileReminderCount(String configurationId, String sessionIdentifier) {
		// Logged request: the session identifier goes to the parent ahead of the configuration,
		// unlike the profile-free requests.
		super(HTTP_FUNCTION, sessionIdentifier, configurationId);
		saxHandler = new SaxIntHandler();
	}

	@Override
	protected void afterParsing() {
		// Runs after the response is parsed, so count holds whatever the handler read; before that
		// it stays null, which lets callers tell "not parsed yet" from a real count.
		count = saxHandler.getValue();

	}

	/**
	 * Get the count of reminders. null until the response has been parsed
	 * 
	 * @return Integer
	 */
	public Integer getCount() {
		return count;
	}

	@Override
	protected void beforeParsing(XMLReader xr) {
		// The reader must be given this handler before parsing, or afterParsing would read a
		// handler that saw no events.
		xr.setContentHandler(saxHandler);
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}
}
