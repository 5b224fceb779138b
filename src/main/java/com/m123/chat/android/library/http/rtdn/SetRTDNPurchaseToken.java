/*
 * Registers a purchase token for a user by sending userId and purchaseToken to the rtdn user set
 * function with no session identifier; the reply goes through SaxEmptyHandler and nothing is kept.
 */
package com.m123.chat.android.library.http.rtdn;

import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class SetRTDNPurchaseToken extends Request{
	
	private static final String HTTP_FUNCTION = "rtdn/user/set";

	private SaxEmptyHandler saxHandler = new SaxEmptyHandler();
	

	
	public SetRTDNPurchaseToken(String configurationId, int userId, String purchaseToken){
		super(null, HTTP_FUNCTION, configurationId);
		
		addArguments("userId", Integer.toString(userId));
		addArguments("purchaseToken", purchaseToken);
		
	}
	@Override
	protected void beforeParsing(XMLReader xr) {
		xr.setContentHandler(saxHandler);
		
	}
	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}
	/**
	 * Left empty because this request exposes no parsed result.
	 */
	@Override
	protected void afterParsing() {
		
	}

}
