package com.m123.chat.android.library.http;

import com.m123.chat.android.library.bean.UserLocation;
import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxIsAllowedToConnectHandler;

import org.xml.sax.XMLReader;

/**
 * Indicate if the user is allowed to connect to the server
 * Can return the url of the server, give by the user location
 */
public class IsAllowedToConnect extends Request {
	/** The function that can be called to the server **/
	private static final String HTTP_FUNCTION = "isallowedtoconnect";
	
	/** True if the user is allowed, false otherwise **/
	private boolean allowed;
	/** Contains the url of the server to connect **/
	private String url;
	/** Contains the name of the app **/
	private String name;
	/** The sax handler which will read the response **/
	private SaxIsAllowedToConnectHandler saxHandler;
	
	/**
	 * Instantiate the HttpRequest
	 * @param configurationId The configurationId to retrieve the role
	 * @param mobileId The mobile id to identify the user
	 * @param userLocation The user location to check if it can be allowed or not
	 */
	public IsAllowedToConnect(String configurationId, String mobileId, UserLocation userLocation) {
		super(null, HTTP_FUNCTION, configurationId);
		saxHandler = new SaxIsAllowedToConnectHandler();
		
		// Unlike the configuration and location calls, this one also sends the configuration id as
		// an explicit argument.
		addArguments("configurationId", configurationId);
		// The mobile id is optional and is left out of the request when null.
		if (mobileId != null)
			addArguments("mobileId", mobileId);
		// Latitude and longitude are sent together or not at all; Double.toString gives text such
		// as "48.8566".
		if (userLocation != null) {
			addArguments("latitude", Double.toString(userLocation.getLatitude()));
			addArguments("longitude", Double.toString(userLocation.getLongitude()));
		}
	}
	
	/**
	 * Set the sax handler before parsing
	 * @param xr the {@link XMLReader}
	 */
	@Override
	protected void beforeParsing(XMLReader xr) {
		xr.setContentHandler(saxHandler);
	}

	/**
	 * Retrieve informations after parsing finished 
	 */
	@Override
	protected void afterParsing() {
		// allowed defaults to false, so it stays false if parsing never reaches this point.
		allowed = saxHandler.isAllowed();
		
		// The url and app name are read only for a refused user; an allowed user leaves both null.
		if (!allowed) {
			url = saxHandler.getUrl();
			name = saxHandler.getAppName();
		}
	}

	/**
	 * Retrieve the sax handler
	 */
	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}
	
	/**
	 * Tells the user is allowed
	 * @return a {@link Boolean}
	 */
	public boolean isAllowed() {
		return allowed;
	}
	
	/**
	 * Give the url of the server if user is not allowed
	 * @return a {@link String} representing the url
	 */
	public String getUrl() {
		// Null unless the server refused the user.
		return url;
	}
	
	/**
	 * Give the name of the app
	 * @return a {@link String} representing the name
	 */
	public String getName() {
		return name;
	}
}
