package com.m123.chat.android.library.http;

import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxBooleanHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

/**
 *
 * Indicates if the ip address of the user is blocked or not
 */
public class IsIPAddressBlocked extends Request {
	/** Function to call **/
	private static final String HTTP_FUNCTION = "isipaddressblocked";
	
	/** The sax handler which will read the response **/
	private SaxBooleanHandler saxHandler;
	/** Tells if user's ip address is blocked or not **/
	private boolean blocked;
	
	/**
	 * Instantiate the HttpRequest
	 * Retrieve if the user's ip is blocked or not 
	 * @param configurationId The configurationId to retrieve the role
	 */
	public IsIPAddressBlocked(String configurationId) {
		// No arguments are added beyond the configuration id passed to the base request.
		super(null, HTTP_FUNCTION, configurationId);
		
		saxHandler = new SaxBooleanHandler();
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
	 * Retrieve the blocked state after parsing finished 
	 */
	@Override
	protected void afterParsing() {
		// blocked stays false until a response has been parsed.
		blocked = saxHandler.isValue();
	}

	/**
	 * Retrieve the sax handler
	 */
	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}
	
	/**
	 * Tells if user's ip address is blocked
	 * @return a {@link Boolean}
	 */
	public boolean isBlocked() {
		return blocked;
	}

}
