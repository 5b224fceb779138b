package com.m123.chat.android.library.http;

import com.m123.chat.android.library.bean.UserLocation;
import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxCountryCodeAndSubdivisionIdHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

/**
 * 
 * Http call to get localization (countryCode and subdivisionId) from the user location
 */
public class Localization extends Request {
	/** The function that can be called to the server **/
	private static final String HTTP_FUNCTION = "localization";
	
	/** The sax handler which will read the response **/
	private SaxCountryCodeAndSubdivisionIdHandler saxHandler;
	/** The countryCode relative to the user location **/
	private String countryCode;
	/** The subdivisionId relative to the user location **/
	private String subdivisionId;
	
	/**
	 * Instantiate the HttpRequest
	 * @param configurationId The configurationId to retrieve the role
	 * @param userLocation The user location to get the localization
	 */
	public Localization(String configurationId, UserLocation userLocation) {
		super(null, HTTP_FUNCTION, configurationId);
		saxHandler = new SaxCountryCodeAndSubdivisionIdHandler();
		
		// A null location still adds the latitude and longitude keys, with null values, unlike
		// IsAllowedToConnect, which leaves them out.
		addArguments("latitude", userLocation != null ? Double.toString(userLocation.getLatitude()) : null);
		addArguments("longitude", userLocation != null ? Double.toString(userLocation.getLongitude()) : null);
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
	 * Retrieve localization informations after parsing finished 
	 */
	@Override
	protected void afterParsing() {
		// Both values are read from the same handler after parsing and stay null until then.
		countryCode = saxHandler.getCountryCode();
		subdivisionId = saxHandler.getSubdivisionId();
	}

	/**
	 * Retrieve the sax handler
	 */
	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}
	
	/**
	 * Tells the country code obtained
	 * @return a {@link String}
	 */
	public String getCountryCode() {
		return countryCode;
	}
	
	/**
	 * Give the subdivision id obtained
	 * @return a {@link String}
	 */
	public String getSubdivisionId() {
		return subdivisionId;
	}
}
