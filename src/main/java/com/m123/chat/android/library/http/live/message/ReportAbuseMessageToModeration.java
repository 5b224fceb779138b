package com.m123.chat.android.library.http.live.message;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

/**
 * Reports a message with an explanation text; the answer body is not read.
 */
public class ReportAbuseMessageToModeration extends LoggedRequest {

	private final static String HTTP_FUNCTION = "dialog/messages/abuse";

	private SaxEmptyHandler saxHandler = new SaxEmptyHandler();

	public ReportAbuseMessageToModeration(String bundleId, String sessionIdentifier, long messageId, String message) {
		super(HTTP_FUNCTION, sessionIdentifier, bundleId);
		addArguments("messageId", Long.toString(messageId));
		// The text is sent as is, without CDATA wrapping.
		addArguments("text", message);
	}

	/**
	 * Opérations a faire avant le traitement du XML
	 */
	@Override
	protected void beforeParsing(XMLReader xmlReader) {
		xmlReader.setContentHandler(saxHandler);
	}

	/**
	 * @return le SaxHandler de la classe
	 */
	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}

	/**
	 * Opérations a faire après le traitement du XML
	 */
	@Override
	protected void afterParsing() {

	}
}
