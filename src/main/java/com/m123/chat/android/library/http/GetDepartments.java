package com.m123.chat.android.library.http;

import com.m123.chat.android.library.bean.Department;
import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxGetDepartmentsHandler;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;

import java.util.ArrayList;

import org.xml.sax.XMLReader;

/**
 * 
 * Http call to get departments of a country
 */
public class GetDepartments extends Request {
	/** The function that can be called to the server **/
	private static final String HTTP_FUNCTION = "country/departments";
	/** The sax handler which will read the response **/
	private SaxGetDepartmentsHandler saxHandler;
	/** The departments parsed **/
	private ArrayList<Department> departments;
	
	/**
	 * Instantiate the HttpRequest
	 * @param configurationId The configurationId to retrieve the role
	 * @param country The country to use to retrieve informations
	 */
	public GetDepartments(String configurationId, String country) {
		// Departments are filtered by the country argument added below; the configuration id goes
		// only to the base request.
		super(null, HTTP_FUNCTION, configurationId);
		// Starts empty so getDepartments returns a list even before a response is parsed.
		departments = new ArrayList<Department>();
		saxHandler = new SaxGetDepartmentsHandler();
		
		addArguments("country", country);
	}
	
	/**
	 * Set the sax handler before parsing
	 * @param xr the {@link XMLReader}
	 */
	@Override
	protected void beforeParsing(XMLReader xr) {
		// The handler set here must be the one afterParsing reads, or the departments stay empty.
		xr.setContentHandler(saxHandler);
	}

	/**
	 * Retrieve the departments after parsing finished 
	 */
	@Override
	protected void afterParsing() {
		// Swaps in the handler's list, so callers should fetch it again after the request runs.
		departments = saxHandler.getDepartments();
	}

	/**
	 * Retrieve the sax handler
	 */
	@Override
	protected SaxHandler getSaxHandler() {
		return saxHandler;
	}
	
	/**
	 * Return the departments parsed
	 * @return an {@link ArrayList} of {@link Department}
	 */
	public ArrayList<Department> getDepartments() {
		return departments;
	}
}
