/*
 * Collects Department objects: each departments element starts one, the closing tags within it are
 * applied by setDepartmentAttributes, and the closing departments tag appends it to the list
 * returned by getDepartments.
 */
package com.m123.chat.android.library.http.saxHandler;

import com.m123.chat.android.library.bean.Department;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SaxGetDepartmentsHandler extends SaxHandler{

	
	private ArrayList<Department> departments = new ArrayList<Department>(); 
	
	private Department department = null;
	
	
	public SaxGetDepartmentsHandler(){
		
	}

	public ArrayList<Department> getDepartments() {
		return departments;
	}
	
	
	@Override
	public void startElement(String namespaceURI, String localName,	String qName, Attributes atts) throws SAXException {

		// Container start tags open no buffer; only other elements get a fresh one.
		if (localName.equalsIgnoreCase("departments")){
			department = new Department();
		}
		else{
			buffer = new StringBuffer();
		}
		
	}
	
	
	@Override
	public void endElement(String namespaceURI, String name, String qName)	throws SAXException {
		super.endElement(namespaceURI, name, qName);
		if (department != null) {
			setDepartmentAttributes(department, name);
		}
		
		
		// Example: two departments blocks in the reply give a list of two, in reply order.
		if (name.equalsIgnoreCase("departments")) {
			departments.add(department);
			department = null;		
		} 
		buffer = null;
	}
	
	
	
	
	
	
	
}
