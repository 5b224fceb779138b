package com.m123.chat.android.library.http;

import android.text.TextUtils;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

/**
 * 
 *	Send an email to mobile hotline
 */
public class SendMailHotline extends LoggedRequest {
	/** The function that can be called to the server for a registered user **/
	private static final String HTTP_FUNCTION = "hotline/send";
	/** The function that can be called to the server for an anonymous user **/
	private static final String HTTP_FUNCTION_ANONYMOUS = "hotline/sendanonymous";
	
	/** The sax handler which will read the response **/
	private SaxEmptyHandler saxHandler;
	
	/**
	 * Instantiate the HttpRequest
	 * @param configurationId The configurationId to retrieve the role
	 * @param sessionIdentifier The session identifier if we want to log the request
	 * @param senderAddressMail The mail of the sender
	 * @param persistentIdentification The id of the user (null or empty for an anonymous user)
	 * @param hotlineAddressMail The mail address of the hotline
	 * @param title The title of the mail
	 * @param message The message of the mail
	 * @param appName The name of the app
	 * @param appVersion The version of the app
	 * @param mobileIdentifier The mobile id of the phone sending the request
	 * @param mobileResolutionScreen The resolution of the screen sending the request
	 * @param mobileDensityScreen The density of the screen sending the request
	 * @param sdkVersion The version of the sdk
	 * @param mobileModel The model of the mobile sending the request
	 * @param mobileConnectionType The connection type of the mobile
	 */
	public SendMailHotline(String configurationId, String sessionIdentifier, String persistentIdentification, String senderAddressMail, String hotlineAddressMail, String title, String message, 
			String appName, String appVersion, String mobileIdentifier, String mobileResolutionScreen, String mobileDensityScreen, String sdkVersion, String mobileModel, String mobileConnectionType) {
		// An empty or null persistentIdentification selects the anonymous endpoint; any non-empty
		// id selects the registered one.
		super(!TextUtils.isEmpty(persistentIdentification) ? HTTP_FUNCTION : HTTP_FUNCTION_ANONYMOUS, sessionIdentifier, configurationId);
		saxHandler = new SaxEmptyHandler();
		
		// The configuration id is also passed to the base request above; it is added here as an
		// argument as well.
		addArguments("configurationId", configurationId);
		// The key is spelled "persistendIdentification", and that exact spelling is what gets
		// sent, even for anonymous users.
		addArguments("persistendIdentification", persistentIdentification);
		addArguments("senderAddressMail", senderAddressMail);
		addArguments("hotlineAddressMail", hotlineAddressMail);
		addArguments("title", title);
		addArguments("message", message);
		
		// The lines from here on add device and app details to each mail, as passed in by the
		// caller.
		addArguments("appName", appName);
		addArguments("appVersion", appVersion);
		addArguments("mobileIdentifier", mobileIdentifier);
		addArguments("mobileResolutionScreen", mobileResolutionScreen);
		addArguments("mobileDensityScreen", mobileDensityScreen);
		addArguments("sdkVersion", sdkVersion);
		addArguments("mobileModel", mobileModel);
		addArguments("mobileConnectionType", mobileConnectionType);
	}

	/**
	 * Set the sax handler before parsing
	 * @param xr the {@link XMLReader}
	 */
	@Override
	protected void beforeParsing(XMLReader xr) {
		// The empty handler is set even though no result is read from the response.
		xr.setContentHandler(saxHandler);
	}
	
	/**
	 * Retrieve the sax handler
	 */
	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}

	/**
	 * Nothing to do after parsing is finished  
	 */
	@Override
	protected void afterParsing() {	}
}
