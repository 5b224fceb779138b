/*
 * Sends one Content's identity to the profile content set function and reads a single Content back
 * from the reply through SaxGetContentHandler.
 */
package com.m123.chat.android.library.http.profile.album;

import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxGetContentHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

public class DeclareContentToPictureProfile extends LoggedRequest {

	private static final String HTTP_FUNCTION = "profile/" + "content/set";

	private SaxGetContentHandler saxHandler = new SaxGetContentHandler() ;
	
	private Content content;

	public DeclareContentToPictureProfile(String configurationId, String sessionIdentifier, Content content) {
		super(HTTP_FUNCTION, sessionIdentifier, configurationId);		
		
		// The variable holds an XML fragment, not JSON: base, id, type and databaseId are each
		// wrapped in their own tag and sent together as the single content argument.
		String json = "<base>"+content.getBase()+"</base>"+
						"<id>"+content.getId()+"</id>"
						+"<type>"+content.getType()+"</type>"
						+"<databaseId>"+content.getDatabaseId()+"</databaseId>";
		
		addArguments("content",json);	
	}

	@Override
	protected void beforeParsing(XMLReader xr) {
		xr.setContentHandler(saxHandler);
	}

	@Override
	protected void afterParsing() {
		// Taken without checking errorCode, and null when the reply had no content element.
		content = saxHandler.getContent();		
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}

	public Content getContent() {
		return content;
	}

}
