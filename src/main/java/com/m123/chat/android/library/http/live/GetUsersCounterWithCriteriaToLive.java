package com.m123.chat.android.library.http.live;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxIntHandler;

import org.xml.sax.XMLReader;

/**
 * Counts users for a given sex, offline users included.
 */
public class GetUsersCounterWithCriteriaToLive extends LoggedRequest {
    /**
     * Nom de la fonction sur le serveur distant
     */
    private final static String HTTP_FUNCTION = "live/list/countwithcriteria";

    /**
     * Nombre d'utilisateurs
     */
    private Integer count = null;
    /**
     * The handler reads the answer as one integer.
     */
    private SaxIntHandler saxHandler = new SaxIntHandler();

    /**
     * Constructeur par défaut
     *
     * @param bundleId   Identifiant de configuration
     * @param sessionIdentifier Identifiant de session
     */
    public GetUsersCounterWithCriteriaToLive(String bundleId, String sessionIdentifier, int singleModeSex) {
        super(HTTP_FUNCTION, sessionIdentifier, bundleId);
        // A negative sex leaves the filter out and counts every sex.
        if (singleModeSex >= 0) {
            addArguments("sex", Integer.toString(singleModeSex));
        }
        // Always counts offline users as well.
        addArguments("withOfflineUsers", Boolean.toString(true));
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
        // Count stays null until a response has been parsed, so callers must check for null.
        count = saxHandler.getValue();
    }

    /*getter*/

    /**
     * @return the count
     */
    public Integer getCount() {
        return count;
    }

    /*GETTER SAXHANDLER*/

    /**
     * @return le SaxHandler de la classe
     */
    @Override
    protected SaxHandler getSaxHandler() {
        return saxHandler;
    }
}
