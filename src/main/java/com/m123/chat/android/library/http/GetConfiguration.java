package com.m123.chat.android.library.http;

import com.m123.chat.android.library.bean.Configuration;
import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxConfigurationHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

/**
 * 
 * Http call to get configuration informations
 */
public class GetConfiguration extends Request {
	/** The function that can be called to the server **/
	private static final String HTTP_FUNCTION = "configuration/get";
	/** The sax handler which will read the response **/
	private SaxConfigurationHandler saxHandler = new SaxConfigurationHandler();
	/** The configuration parsed **/
	private Configuration configuration = null;
	
	/**
	 * Instantiate the HttpRequest
	 * @param httpConfigurationId The configurationId to retrieve the role
	 */
	public GetConfiguration(String httpConfigurationId) {
		// The configuration id goes to the base request and is also sent again below as an
		// explicit "configurationId" argument.
		super(null, HTTP_FUNCTION, httpConfigurationId);
		
		addArguments("configurationId", httpConfigurationId);
	}
	
	/**
	 * Set the sax handler before parsing
	 * @param xr the {@link XMLReader}
	 */
	@Override
	protected void beforeParsing(XMLReader xr) {
		// The reader must use this handler, since afterParsing reads its result from the same
		// instance.
		xr.setContentHandler(saxHandler);
	}

	/**
	 * Retrieve the configuration object after parsing finished 
	 */
	@Override
	protected void afterParsing() {
		// Stays null until a response has been parsed, so getConfiguration returns null before
		// that.
		configuration = saxHandler.getConfiguration();
	}

	/**
	 * Retrieve the sax handler
	 */
	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}
	
	/**
	 * Return the configuration parsed
	 * @return The {@link Configuration}
	 */
	public Configuration getConfiguration() {
		// Null if the request has not run or parsing has not reached afterParsing.
		return configuration;
	}
}
