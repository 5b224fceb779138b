package com.m123.chat.android.library.http.live;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxLongHandler;

import org.xml.sax.XMLReader;

/**
 * Opens the live session; the server answer is read as a single long, kept as the volatile id.
 */
public class ConnectToLive extends LoggedRequest {
    /**
     * Nom de la fonction sur le serveur distant
     */
    private final static String HTTP_FUNCTION = "live/connect";
    /**
     * One handler per request instance, so each parse fills its own value.
     */
    private SaxLongHandler saxHandler = new SaxLongHandler();
    /**
     * Stays 0 until afterParsing has run.
     */
    private long volatileId = 0;

    public ConnectToLive(String bundleId, String sessionIdentifier, String latitude, String longitude, String mobileId){
        super(HTTP_FUNCTION, sessionIdentifier, bundleId);
        // Latitude, longitude and mobile id are optional; a null one is left out of the request,
        // not sent empty.
        if (latitude != null){
            addArguments("latitude", latitude);
        }
        if (longitude != null){
            addArguments("longitude", longitude);
        }
        if (mobileId != null){
            addArguments("mobileId", mobileId);
        }
        // Always sent as "true".
        addArguments("withContentsInMessage", Boolean.TRUE.toString());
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
        // Read only after the parse has filled the handler.
        this.volatileId = saxHandler.getValue();
    }

    /*getter*/

    /**
     * @return le SaxHandler de la classe
     */
    @Override
    protected SaxHandler getSaxHandler() {
        return saxHandler;
    }

    /**
     * @return the volatileId
     */
    public long getVolatileId() {
        return volatileId;
    }
}
