package com.m123.chat.android.library.http.live;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

/**
 * Request with no useful answer body; the empty handler only lets the parse run.
 */
public class DeleteDescriptionProfile extends LoggedRequest {
    /**
     * Nom de la fonction sur le serveur distant
     */
    private final static String HTTP_FUNCTION = "profile/description/delete";

    private SaxEmptyHandler saxHandler = new SaxEmptyHandler();

    /**
     * Constructeur par défaut
     *
     * @param id
     *            Identifiant de configuration
     * @param sessionIdentifier
     *            Identifiant de session
     */
    public DeleteDescriptionProfile(String id, String sessionIdentifier) {
        // The id parameter is passed where other requests pass the bundle id.
        super(HTTP_FUNCTION, sessionIdentifier, id);
    }

    /**
     * Opérations a faire avant le traitement du XML
     */
    @Override
    protected void beforeParsing(XMLReader xmlReader) {
        // The empty handler is set so the parse has a content handler.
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
