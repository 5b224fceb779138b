/*
 * Updates the logged-in user's dating preferences, weight and height through the same
 * profile/update endpoint that UpdateProfile uses. Any response is parsed with a handler that
 * keeps no data.
 */
package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import org.xml.sax.XMLReader;

/**
 * Update the profile of the current user.
 */
public class UpdatePersonalInformationsProfile extends LoggedRequest {
	private final static String HTTP_FUNCTION = "profile/update";
	private SaxEmptyHandler saxHandler;

	public UpdatePersonalInformationsProfile(String configurationId,
			String sessionIdentifier, int datingType, int datingRelationType,
			int lookingForGender, int weight, int height) {
		super(HTTP_FUNCTION, sessionIdentifier, configurationId);
		saxHandler = new SaxEmptyHandler();
		// datingType is sent as "serviceType", datingRelationType as "datingType" and
		// lookingForGender as "datingSex".
		addArguments("serviceType", Integer.toString(datingType));
		addArguments("datingType", Integer.toString(datingRelationType));
		addArguments("datingSex", Integer.toString(lookingForGender));
		// Zero or negative values leave the argument out. For example, weight 0 and height 180
		// send only height "180".
		if (weight > 0) {
			addArguments("weight", Integer.toString(weight));
		}
		if (height > 0) {
			addArguments("height", Integer.toString(height));
		}
	}

	@Override
	protected void afterParsing() {
	}

	@Override
	protected void beforeParsing(XMLReader xr) {
		xr.setContentHandler(saxHandler);
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}
}
