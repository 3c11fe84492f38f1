package com.lanvebex.sdam.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * This class contains static functions for parsing and accessing an XML API call output, 
 * given by an XML document object created with DocumentBuilder class.
 */
public class ENOVXmlUtil{

    /**
     * Returns null, not an empty array, when the document is null or no element has the tag. An
     * element with no child contributes "". Only the first child's value is read.
     */
    public static synchronized String[] getTagValues(Document input, String tag) {
    	if ( input == null ) {
    		return null;
    	}
    	
    	String[] output = null; 
		Vector<String> vecValues = new Vector<String>();
		input.getDocumentElement().normalize();
		
		// retrieve nodeList 
		NodeList nodeList = input.getElementsByTagName(tag);
		int length = nodeList.getLength();
	
		//check if the tag node exists
		if (length >= 1) {
		    
		 //retrieve list item
		 for (int i= 0; i < length; i++) {
		     // and get the tag value.
		     Node aNode = nodeList.item(i);
		     
		     if (aNode.getNodeType() == Node.ELEMENT_NODE) {
				Element el = (Element) aNode;
				if (el != null) {
				    String aTag = el.getTagName();
				    if (aTag!= null && aTag.equals(tag)){
						String value = null;
					    if (el.getFirstChild() != null) {
					    	value = el.getFirstChild().getNodeValue();
					    }
					    if (value == null) {
					    	value = "";
					    }
							vecValues.add(value);
				    }
				}
		     }
		 }
		}

		int size = vecValues.size();
		
		if (size > 0) {
			output = new String[size];
			for (int i = 0; i < size; i++) {
		    	output[i] = vecValues.get(i);
			}
		} 
		
		vecValues = null;
		return output;
    }
    
    /**
     * Only the first <response> element is read. Returns null when there is none or it is not an
     * element. Otherwise it returns {status, message}, where a slot stays null if its child is
     * missing or empty and a repeated child keeps the last value.
     */
    public static String[] getStatusAndMsg(Document input){
    	String[] output = null;
		input.getDocumentElement().normalize();

		// retrieve nodeList document by inspection
		NodeList nodeList = input.getElementsByTagName("response");
	
		// check if the response node exists
		if (nodeList.getLength() >= 1) {
		    Node aNode = nodeList.item(0);
			if (aNode.getNodeType() != Node.ELEMENT_NODE) {
			    return null;
			}

			NodeList aNodeList = ((Element)aNode).getChildNodes();
	
			// retrieve list item
			int size = aNodeList.getLength();
	
			output = new String[2];
			
			output[0]=null;
			output[1]=null;
			
			for (int i= 0; i < size; i++) {
			    // and get the message or status value.
			    Node childnode = aNodeList.item(i);
		    
			    if (childnode.getNodeType() == Node.ELEMENT_NODE) {
					Element el = (Element) childnode;
					//check if the iterated child node is valid
					if (el != null) {
					    String aTag = el.getTagName();
					    if (aTag.equals("status")) {
							output[0]= el.getFirstChild() == null ? null : el.getFirstChild().getNodeValue();
					    } else if (aTag.equals("message")) {
							output[1] = el.getFirstChild() == null ? null : el.getFirstChild().getNodeValue();
					    }
					}
			    }
			}
		}
		
		return output;
    }

    /**
     * Each child element of the first <response> adds its "name" attribute as key and its "value"
     * attribute as value; one without a "name" attribute, other than <parameter>, adds its tag
     * as key and its text as value. A later duplicate key replaces an earlier one. Returns null
     * when there is no <response> element.
     */
    public static Map<String, String> getAllParameters(Document input) {
    	input.getDocumentElement().normalize();
    	Map<String, String> parameters = null;
    	
		// retrieve nodeList document by inspection
		NodeList nodeList = input.getElementsByTagName("response");
	
		// check if the response node exists
		if (nodeList.getLength() >= 1) {
		    Node aNode = nodeList.item(0);
			if (aNode.getNodeType() != Node.ELEMENT_NODE) {
			    return null;
			}

			NodeList aNodeList = ((Element)aNode).getChildNodes();
	
			// retrieve list item
			int size = aNodeList.getLength();
	
			parameters = new HashMap<String, String>();
			
			for (int i= 0; i < size; i++) {
			    // and get the parameter name and value.
			    Node childnode = aNodeList.item(i);
		    
			    if (childnode.getNodeType() == Node.ELEMENT_NODE) {
					Element el = (Element) childnode;
					//check if the iterated child node is valid
					if (el != null) {
					    String aName = el.getAttribute("name");
					    if (el.hasAttribute("name")) {
					    	parameters.put(aName, el.getAttribute("value"));
					    } else {
					    	// try with tag as key and first child node value as value
					    	String aParamTag = el.getTagName();
					    	if ( aParamTag != null && !aParamTag.equals("parameter")) {
					    		parameters.put(aParamTag, el.getFirstChild() == null ? null : el.getFirstChild().getNodeValue());
					    	}
					    }
					}
			    }
			}
		}
		
		return parameters;
    }  
}
