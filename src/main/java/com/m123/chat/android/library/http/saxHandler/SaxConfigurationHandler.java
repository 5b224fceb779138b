/*
 * Builds a Configuration from the configuration reply as SAX events arrive. Container tags open
 * objects instead of a text buffer: a Configuration, a Versioning for the last version block, a
 * billing product list, and one BillingProductConf per product. While a Versioning or a product is
 * open, every closing tag is offered to its setter. When its block closes, the object is attached
 * to the Configuration, which must therefore have been opened first.
 */
package com.m123.chat.android.library.http.saxHandler;

import android.text.TextUtils;

import com.m123.chat.android.library.bean.BillingProductConf;
import com.m123.chat.android.library.bean.Configuration;
import com.m123.chat.android.library.bean.Versioning;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxConfigurationHandler extends SaxHandler {

	
	private Configuration configuration = null ;
	private Versioning versionning = null;

	private List<BillingProductConf> billingProductConfList = null;
	private BillingProductConf billingProductConf = null;
	
	
	
	
	public SaxConfigurationHandler() { }

	

	public Configuration getConfiguration() {
		return configuration;
	}
	

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
		
		if(localName.equalsIgnoreCase("configuration")){
			configuration = new Configuration();
			
		}else if(localName.equalsIgnoreCase("lastVersionConfiguration")){ 
			versionning = new Versioning();
			
		}else if(localName.equalsIgnoreCase("billingConfiguration")){ 
			// Created once and reused, so several billingConfiguration blocks add to one list
			// until it is handed over.
			if(billingProductConfList == null){
				billingProductConfList = new ArrayList<BillingProductConf>();
			}

		}else if(localName.equalsIgnoreCase("billingProduct")){
			billingProductConf = new BillingProductConf();
		}
		else{
			buffer = new StringBuffer();
		}
	}
	
	
	
	
	
	
	@Override
	public void endElement(String namespaceURI, String name, String qName) throws SAXException {
		super.endElement(namespaceURI, name, qName);
		

		// Runs before the tag-specific branches, so the closing tag of the block itself is also
		// passed to the setter.
		if(versionning != null){
			setVersionningAttributes(versionning, name);
		}
		
		if(billingProductConf != null){
			setBillingProductAttributes(billingProductConf, name);
		}

		
		if(name.equalsIgnoreCase("configuration")){

		} else if (name.equalsIgnoreCase("interstitielRefreshTimerAdmob")){
			String value = getString(buffer); 
			
			if(value != null && value.length() > 0){
				
				// Splits on single spaces; tokens that do not parse, such as empty ones from
				// double spaces, are skipped by the catch below.
				String [] valuesStr = value.split(" ");
				
				if(valuesStr.length > 0){
					
					ArrayList<Integer> values = new ArrayList<Integer>(); 
					
					for(String valueStr : valuesStr){
						
						try{
							values.add(Integer.valueOf(valueStr));
						}catch(Exception e){
							
						}
					}		
					
					if(values.size() > 0){
						
						// absolute times are turned into delays between consecutive interstitials
						ArrayList<Integer> delay = new ArrayList<Integer>();
						// Example: "30 90 150" gives values 30, 90, 150 and delays 30, 60, 60,
						// while "30 x 90" gives delays 30 and 60.
						for (int i=0 ; i < values.size() ; i++){
							if(i == 0){
								delay.add(values.get(i));
							}else{
								delay.add(values.get(i) - values.get(i-1));
							}
							
						}
						
						configuration.setInterstitielRefreshTimeList(delay);
					}
				}
			}
			
		} else if(name.equalsIgnoreCase("lastVersionConfiguration")){
			configuration.setVersionning(versionning);			
			versionning = null;
			
		} else if(name.equalsIgnoreCase("allowConnectiontimeOut")){
			configuration.setCheckStateAfterConnectionTime(getInt(buffer));	
		
		} else if(name.equalsIgnoreCase("billingProduct")){
			// A product without an id is neither added nor cleared, so it stays current until the
			// next billingProduct start tag replaces it.
			if(billingProductConfList != null && billingProductConf != null && !TextUtils.isEmpty(billingProductConf.getId())){
				billingProductConfList.add(billingProductConf);
				billingProductConf = null;
			}

		}
		else if(name.equalsIgnoreCase("billingConfiguration")){
			
			// An empty list is neither attached nor cleared and carries over into a later
			// billingConfiguration block.
			if(billingProductConfList != null && billingProductConfList.size() > 0){
				configuration.setBillingProductConfList(billingProductConfList);
				billingProductConfList = null;
			}
		}
		
		
		buffer = null;		
	}
	
	
	
	
	
	
	
	
}
