package com.m123.chat.android.library.http.live.message;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

/**
 * Marks one message as read and reports the error code back.
 */
public class MarkMessageAsRead extends LoggedRequest {

	/**
	 * Nom de la fonction sur le serveur distant
	 */
	private final static String HTTP_FUNCTION = "dialog/messages/mark/read";

	private SaxEmptyHandler saxHandler = new SaxEmptyHandler();

	/**
	 * Constructeur par défaut
	 *
	 * @param bundleId Identifiant spécifiant l'application
	 * @param sessionIdentifier Identifiant de session
	 * @param messageId Identifiant du message
	 */
	public MarkMessageAsRead(String bundleId, String sessionIdentifier, long messageId) {
		super(HTTP_FUNCTION, sessionIdentifier, bundleId);
		// The server argument is plural but gets a single id.
		addArguments("messagesIds", Long.toString(messageId));
	}

	/**
	 * Opérations a faire après le traitement du XML
	 */
	@Override
	protected void afterParsing() {
		// Sends the error code to the UI handler; this constructor passes none.
		sendMessage(errorCode);
	}

	/**
	 * Opérations a faire avant le traitement du XML
	 */
	@Override
	protected void beforeParsing(XMLReader xmlReader) {
		xmlReader.setContentHandler(saxHandler);
	}

	/*getters*/

	/**
	 * @return le SaxHandler de la classe
	 */
	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}
}
