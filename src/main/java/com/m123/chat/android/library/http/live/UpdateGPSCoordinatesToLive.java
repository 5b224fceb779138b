package com.m123.chat.android.library.http.live;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

/**
 * Sends the GPS position for the live session; the answer body is not read.
 */
public class UpdateGPSCoordinatesToLive extends LoggedRequest {
    /**
     * Nom de la fonction sur le serveur distant
     */
    private final static String HTTP_FUNCTION = "live/update";
    private SaxEmptyHandler mSaxHandler = new SaxEmptyHandler();

    /**
     * Constructeur par défaut
     *
     * @param sessionIdentifier
     *            Identifiant de session
     * @param gpsCoordinates
     *            coordonnée GPS
     */
    public UpdateGPSCoordinatesToLive(String bundleId, String sessionIdentifier, String gpsCoordinates) {
        super(HTTP_FUNCTION, sessionIdentifier, bundleId);
        // Si on a les coordonnées gps, on les ajoute à la requete
        if (gpsCoordinates != null) {
            // A null position sends the request with the session only.
            addArguments("gpsCoordinates", gpsCoordinates);
        }
    }

    /**
     * Opérations a faire avant le traitement du XML
     */
    @Override
    protected void beforeParsing(XMLReader xmlReader) {
        // The empty handler still lets the parse run and fill the error code.
        xmlReader.setContentHandler(mSaxHandler);
    }

    /**
     * @return le SaxHandler de la classe
     */
    @Override
    protected SaxHandler getSaxHandler() {
        return mSaxHandler;
    }

    /**
     * Opérations a faire après le traitement du XML
     */
    @Override
    protected void afterParsing() {
    }
}
