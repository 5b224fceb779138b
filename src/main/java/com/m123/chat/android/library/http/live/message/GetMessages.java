package com.m123.chat.android.library.http.live.message;

import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxDialogsHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.utils.result.ChatResult;
import com.m123.chat.android.library.utils.result.Success;

import java.util.ArrayList;

import org.xml.sax.XMLReader;

/**
 * Loads dialogs; the outcome is wrapped as success or error, not sent through a handler.
 */
public class GetMessages extends LoggedRequest {
	/**
	 * Nom de la fonction sur le serveur distant
	 */
	private final static String HTTP_FUNCTION = "dialog/messages/get/usersonlines";

	private SaxDialogsHandler saxHandler = new SaxDialogsHandler();

	private ChatResult<ArrayList<Dialog>> result = null;

	/**
	 * Constructeur par défaut
	 *
	 * @param sessionIdentifier
	 *            Identifiant de session
	 */
	public GetMessages(String bundleId, String sessionIdentifier) {
		// Null handler: the caller reads getResult instead of receiving a message.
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
		// Error code 0 means success; any other code becomes an Error holding that code.
		if (errorCode == 0) {
			result = new Success<>(saxHandler.getDialogs());
		} else {
			result = new com.m123.chat.android.library.utils.result.Error<>(errorCode);
		}
	}

	/**
	 * @return le SaxHandler de la classe
	 */
	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}

	/**
	 * @return the result
	 */
	public ChatResult<ArrayList<Dialog>> getResult() {
		// Null until a response has been parsed.
		return result;
	}
}
