package com.m123.chat.android.library.http.live;

import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxGetUserToLiveHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

/**
 * Fetches one user by persistent identification.
 */
public class GetUserToLive extends LoggedRequest {
    /**
     * Nom de la fonction sur le serveur distant
     */
    private final static String HTTP_FUNCTION = "live/get";
    /**
     * The handler builds the user while parsing; the field is copied from it afterwards.
     */
    private SaxGetUserToLiveHandler saxHandler = new SaxGetUserToLiveHandler();
    private User user;

    /**
     * Constructeur par défaut
     *
     * @param bundleId
     *            Identifiant de configuration
     * @param sessionIdentifier
     *            Identifiant de session
     */
    public GetUserToLive(String bundleId, String sessionIdentifier, String persistendIdentification) {
        super(HTTP_FUNCTION, sessionIdentifier, bundleId);
        // The argument name is kept as the server expects it, spelling included.
        addArguments("persistendIdentification", persistendIdentification);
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
        // User stays null until a response has been parsed.
        user = saxHandler.getUser();
    }

    /*Getters*/

    /**
     * @return the user
     */
    public User getUser() {
        return user;
    }

    /**
     * @return le SaxHandler de la classe
     */
    @Override
    protected SaxHandler getSaxHandler() {
        return saxHandler;
    }
}
