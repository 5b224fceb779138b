package com.m123.chat.android.library.http;

import com.m123.chat.android.library.bean.Country;
import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxGetCountriesHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import java.util.ArrayList;

import org.xml.sax.XMLReader;

/**
 * 
 * Http call to get countries 
 */
public class GetCountries extends Request {
	/** The function that can be called to the server **/
	private static final String HTTP_FUNCTION = "country/list";
	/** The sax handler which will read the response **/
	private SaxGetCountriesHandler saxHandler;
	/** The countries parsed **/
	private ArrayList<Country> countries;
	
	/**
	 * Instantiate the HttpRequest
	 * @param configurationId The configurationId to retrieve the role
	 * @param language The language to use to retrieve informations
	 */
	public GetCountries(String configurationId, String language) {
		super(null, HTTP_FUNCTION, configurationId);
		// Starts as an empty list so getCountries never returns null before parsing, but
		// afterParsing replaces it with the handler's list.
		countries = new ArrayList<Country>();
		saxHandler = new SaxGetCountriesHandler();
		
		// The language is the only argument added here; the configuration id goes only to the base
		// request.
		addArguments("language", language);
	}
	
	/**
	 * Set the sax handler before parsing
	 * @param xr the {@link XMLReader}
	 */
	@Override
	protected void beforeParsing(XMLReader xr) {
		// Parsing fills this same handler instance, and afterParsing reads from it.
		xr.setContentHandler(saxHandler);
	}

	/**
	 * Retrieve the countries after parsing finished 
	 */
	@Override
	protected void afterParsing() {
		// Replaces the empty list with the handler's result, which may be a different object.
		countries = saxHandler.getCountries();
	}

	/**
	 * Retrieve the sax handler
	 */
	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}
	
	/**
	 * Return the countries parsed
	 * @return an {@link ArrayList} of {@link Country}
	 */
	public ArrayList<Country> getCountries() {
		return countries;
	}
}
