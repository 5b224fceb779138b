/*
 * Builds an upload request against one of three server functions, chosen by the constructor. The
 * first goes to the profile picture function. The second goes to the dialog function when type is
 * 2. The third goes to the album function with user, album status and media type arguments. The
 * reply is parsed by one SaxContentsHandler, and the contents it collected become the result only
 * when errorCode is zero.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxContentsHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.XMLReader;

public class UploadContent extends LoggedRequest {

	
	private static final String HTTP_FUNCTION_PROFILE_PICTURE = "profile/" + "content/upload";
	private static final String HTTP_FUNCTION_VOLATILE_CONTENT = "dialog/" + "content/upload";
	private static final String HTTP_FUNCTION_ALBUM_CONTENT = "content/album/upload";
	
	/**
	 * Holds the parsed Content items; the same instance is installed in beforeParsing and returned
	 * by getSaxHandler.
	 */
	private SaxContentsHandler saxHandler = new SaxContentsHandler();
	private List<Content> contents = new ArrayList<Content>();
		
	

	public UploadContent(String configurationId, String sessionIdentifier) {
		super(HTTP_FUNCTION_PROFILE_PICTURE, sessionIdentifier, configurationId);
	}

	// type 2 uploads a volatile dialog content instead of a profile picture
	public UploadContent(String configurationId, String sessionIdentifier, int type) {
		// Any type other than 2, for example 1, still uses the profile picture function, yet the
		// type argument is sent in both cases.
		super(type==2 ? HTTP_FUNCTION_VOLATILE_CONTENT : HTTP_FUNCTION_PROFILE_PICTURE, sessionIdentifier, configurationId);
		addArguments("type",Integer.toString(type));
	}
	
	public UploadContent(String configurationId, String sessionIdentifier,int userId, int albumStatusId, int albumMediaType ){
        super(HTTP_FUNCTION_ALBUM_CONTENT, sessionIdentifier, configurationId);
        addArguments("userId", Integer.toString(userId));
        addArguments("albumStatus_Id", Integer.toString(albumStatusId));
        addArguments("type", Integer.toString(albumMediaType));
    }
	

	@Override
	protected void beforeParsing(XMLReader xr) {
		xr.setContentHandler(saxHandler);
	}

	@Override
	protected void afterParsing() {
		if(errorCode == 0){
			contents = saxHandler.getContents();
		}
	}


	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}


	public List<Content> getContents() {
		return contents;
	} 
		

}
