/*
 * Sends an abuse report within a logged session. It reports either a user or a piece of album
 * content, depending on whether a content object is given. The constructor picks the endpoint and
 * argument set, and the response is parsed with a handler that keeps no data.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

/**
 * Send an abuse report.
 */

public class ReportAbuseToModeration extends LoggedRequest {
	private final static String HTTP_FUNCTION_CONTENT = "content/album/abuse";
	private final static String HTTP_FUNCTION_USER = "live/abuse";
	private SaxEmptyHandler saxHandler;

	/**
	 * Reports a user, or a content when one is given
	 */
	public ReportAbuseToModeration(String httpConfigurationId,
			String sessionIdentifier, String persistentIdentification,
			User currentUser, Content currentContent) {
		// A null currentContent selects the user-report endpoint; otherwise the content endpoint
		// is used.
		super((currentContent == null ? HTTP_FUNCTION_USER
				: HTTP_FUNCTION_CONTENT), sessionIdentifier, httpConfigurationId);
		saxHandler = new SaxEmptyHandler();
		if (currentContent == null) {
			addArguments("senderPersistentIdentification",
					persistentIdentification);
			// In this branch currentUser must not be null, since its volatile id is read here.
			addArguments("receiverId",
					Long.toString(currentUser.getVolatileId()));
		} else {
			// Builds an XML fragment, e.g. base "b", databaseId 3 and id 7 give
			// "<base>b</base><databaseId>3</databaseId><id>7</id>". currentUser and
			// persistentIdentification are not used in this branch.
			addArguments(
					"content",
					"<base>" + currentContent.getBase() + "</base>"
							+ "<databaseId>" + currentContent.getDatabaseId()
							+ "</databaseId>" + "<id>" + currentContent.getId()
							+ "</id>");
			// The report text is a fixed string and is not taken from the caller.
			addArguments("text", "Signalement");
		}
	}

	@Override
	protected void afterParsing() {
	}

	@Override
	protected void beforeParsing(XMLReader xr) {
		xr.setContentHandler(saxHandler);
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}
}
