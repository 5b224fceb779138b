/*
 * Fetches per-product results for one user without a session. The user id and the array of store
 * product names are sent to the rtdn user get function. SaxGetLastRTDNTypeByProductHandler then
 * turns each results element of the reply into a LastRTDNTypeByProduct.
 */
package com.m123.chat.android.library.http.rtdn;

import com.m123.chat.android.library.bean.rtdn.LastRTDNTypeByProduct;
import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxGetLastRTDNTypeByProductHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import java.util.ArrayList;

import org.xml.sax.XMLReader;

public class GetLastRTDNTypeByProduct extends Request{
	
	
	private static final String HTTP_FUNCTION = "rtdn/user/get";
	
	private ArrayList<LastRTDNTypeByProduct> lastRTDNTypeByProducts = new ArrayList<LastRTDNTypeByProduct>() ;
	private SaxGetLastRTDNTypeByProductHandler saxHandler = new SaxGetLastRTDNTypeByProductHandler();
	

	
	public GetLastRTDNTypeByProduct(String configurationId, int userId, String[] storeProductName){
		super(null, HTTP_FUNCTION, configurationId);
		
		addArguments("userId", Integer.toString(userId));
		addArguments("storeProductName", storeProductName);
		
	}
	@Override
	protected void beforeParsing(XMLReader xr) {
		xr.setContentHandler(saxHandler);
		
	}
	@Override
	protected void afterParsing() {
		// Replaces the initial empty list with the handler's own list object, without an errorCode
		// check, so the two share one list.
		lastRTDNTypeByProducts = saxHandler.getLastRTDNTypeByProducts();
	}
	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}
	public ArrayList<LastRTDNTypeByProduct> getLastRTDNTypeByProducts() {
		return lastRTDNTypeByProducts;
	}
	

}
