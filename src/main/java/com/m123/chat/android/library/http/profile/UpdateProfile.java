package com.m123.chat.android.library.http.profile;

import com.m123.chat.android.library.Constants;
import com.m123.chat.android.library.http.core.LoggedRequest;
import com.m123.chat.android.library.http.saxHandler.SaxEmptyHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import java.util.Date;

import org.xml.sax.XMLReader;

/**
 * Update the profile of the current user.
 */
public class UpdateProfile extends LoggedRequest {
	private final static String HTTP_FUNCTION = "profile/update";
	private SaxEmptyHandler saxHandler;

	/**
	 * Update the profile of the current user.
	 * 
	 * @param configurationId
	 *            The HTTP configuration
	 * @param sessionIdentifier
	 *            The sessionId
	 * @param sex
	 *            The gender, ignored if negative
	 * @param birthdate
	 *            The date of birth
	 * @param country The country
	 * @param department The department
	 * @param password The password
	 * @param description The personal description
	 */
	public UpdateProfile(String configurationId, String sessionIdentifier,
			int sex, Date birthdate, String country, String department,
			String password, String description) {
		super(HTTP_FUNCTION, sessionIdentifier, configurationId);
		saxHandler = new SaxEmptyHandler();
		// A negative sex means "leave unchanged", so -1 omits the argument.
		if (sex >= 0) {
			addArguments("sex", Integer.toString(sex));
		}
		// Every null field is omitted, so the server keeps its current value.
		if (birthdate != null) {
			addArguments("birthdate",Constants.HTTP_DATE_FORMATER.format(birthdate));
		}
		if (country != null) {
			addArguments("country", country);
		}
		if (department != null) {
			addArguments("department", department);
		}
		if (password != null) {
			addArguments("password", password);
		}
		// An empty description is skipped as well as null, so it cannot clear the comment.
		if (description != null && description.length() > 0) {
			// split any "]]>" so the text cannot close the CDATA section
			addArguments("comment", "<![CDATA[" + description.replace("]]>", "]]]]><![CDATA[>") + "]]>");
		}
		// Filtering is always requested, matching CreateProfile.
		addArguments("withFiltering", Boolean.toString(true));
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
