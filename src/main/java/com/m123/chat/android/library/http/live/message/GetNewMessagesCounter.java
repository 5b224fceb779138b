package com.m123.chat.android.library.http.live.message;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxIntHandler;
import com.m123.chat.android.library.utils.result.ChatResult;
import com.m123.chat.android.library.utils.result.Success;

import org.xml.sax.XMLReader;

/**
 * Counts new messages; the result holds either the count or the error code.
 */
public class GetNewMessagesCounter extends LoggedRequest {
	/**
	 * Nom de la fonction sur le serveur distant
	 */
	private final static String HTTP_FUNCTION = "dialog/messages/get/new/count";

	private SaxIntHandler saxHandler = new SaxIntHandler();

	private ChatResult<Integer> result = null;

	/**
	 * Constructeur par défaut
	 *
	 * @param sessionIdentifier
	 *            Identifiant de session
	 */
	public GetNewMessagesCounter(String bundleId, String sessionIdentifier) {
		super(null, HTTP_FUNCTION, sessionIdentifier, bundleId);
	}

	/**
	 * Opérations a faire avant le traitement du XML
	 */
	@Override
	protected void beforeParsing(XMLReader xmlReader) {
		xmlReader.setContentHandler(saxHandler);
	}

	/**
	 * Opérations a faire après le traitement du XML
	 */
	@Override
	protected void afterParsing() {
		if (errorCode == 0) {
			// Unboxed to int here, before being wrapped in Success.
			int counterMessage = saxHandler.getValue();
			result = new Success<>(counterMessage);
		} else {
			// Error code other than 0; the count is not read.
			result = new com.m123.chat.android.library.utils.result.Error<>(errorCode);
		}
	}

	/**
	 * @return the result
	 */
	public ChatResult<Integer> getResult() {
		return result;
	}
	/**
	 * @return le SaxHandler de la classe
	 */
	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}
}
