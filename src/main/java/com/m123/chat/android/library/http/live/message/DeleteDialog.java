package com.m123.chat.android.library.http.live.message;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import java.util.List;

import org.xml.sax.XMLReader;

/**
 * Deletes the dialogs with the given users in one request.
 */
public class DeleteDialog extends LoggedRequest {

	private static final String HTTP_FUNCTION = "dialog/delete";

	private SaxEmptyHandler saxHandler = new SaxEmptyHandler();

	/**
	 * Constructeur par défaut
	 *
	 * @param sessionIdentifier
	 *            Identifiant de session
	 * @param otherUserPersistentId
	 *            Identifiants des autres utilisateurs
	 */
	public DeleteDialog(String bundleId, String sessionIdentifier, List<String> otherUserPersistentId) {
		super(HTTP_FUNCTION, sessionIdentifier, bundleId);
		// One argument value per id; a null list throws, an empty list sends none.
		addArguments("otherUserPersistentId", otherUserPersistentId.toArray(new String[0]));
	}

	/**
	 * Opérations a faire avant le traitement du XML
	 */
	@Override
	protected void beforeParsing(XMLReader xmlReader) {
		// The answer body carries no data.
		xmlReader.setContentHandler(saxHandler);
	}

	/**
	 * Opérations a faire après le traitement du XML
	 */
	@Override
	protected void afterParsing() {
	}

	/**
	 * @return le SaxHandler de la classe
	 */
	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}
}
