/*
 * Turns each results element of a reply into a LastRTDNTypeByProduct: the start tag opens one,
 * closing tags inside it go to setLastRTDNTypeByProductAttributes, and the results end tag appends
 * it to the list.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.rtdn.LastRTDNTypeByProduct;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxGetLastRTDNTypeByProductHandler	extends SaxHandler {

	/**
	 * Handed out by reference through getLastRTDNTypeByProducts, so the request and this handler
	 * share one list.
	 */
	private ArrayList<LastRTDNTypeByProduct> lastRTDNTypeByProducts = new ArrayList<LastRTDNTypeByProduct>();

	private LastRTDNTypeByProduct lastRTDNTypeByProduct = null;

	public SaxGetLastRTDNTypeByProductHandler() {
	}

	

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts)throws SAXException {

		if (localName.equalsIgnoreCase("results")) {
			lastRTDNTypeByProduct = new LastRTDNTypeByProduct();

		} else {
			buffer = new StringBuffer();
		}
	}
	
	
	@Override
	public void endElement(String namespaceURI, String name, String qName)throws SAXException {
		super.endElement(namespaceURI, name, qName);
		
		if (lastRTDNTypeByProduct != null) {
			setLastRTDNTypeByProductAttributes(lastRTDNTypeByProduct, name);
		}
		
		if (name.equalsIgnoreCase("results")) {
			lastRTDNTypeByProducts.add(lastRTDNTypeByProduct);
			lastRTDNTypeByProduct = null;
		}

		// Cleared after every closing tag so no text carries into the next element.
		buffer = null;		
	}
	public ArrayList<LastRTDNTypeByProduct> getLastRTDNTypeByProducts() {
		return lastRTDNTypeByProducts;
	}


	
}
