package com.pelvino.tritonsdk;

final class XmlUtil {
	// xml helper tag
	private static final String TAG = "bf";

	// constructor
	protected XmlUtil() {	
	}

	// ########################################################################
	// ############################# CDATA ###################################
	// ########################################################################

	// wrap cdata
	protected static String wrapCdata(String text) {
		// Null comes back null, and text already containing "CDATA" anywhere is left unwrapped.
		if (text != null && !text.contains("CDATA")) {
			return "<![CDATA[" + text + "]]>";
		}
		else {
			return text;
		}
	}

	// ########################################################################
	// ######################## XML ELEMENT HELPERS ##########################
	// ########################################################################

	// wrap the xml content in an element (only if the element exists)
	protected static String wrapElement(String element, String content) {
		// An empty name drops the content and returns an empty string; a null name throws.
		if (element.length() > 0) {
			return "<" + element + ">" + content + "</" + element + ">";
		} else {
			return "";
		}
	}

	// concatenate matched pairs: is name, xml, name, xml, ...
	protected static String concatElements(String... data) {
		String xml = "";
		
		// An odd count throws on the missing content and keeps the pairs built before it. Null
		// names are replaced with "" in the caller's array and their pairs dropped.
		try
		{
		
			// iterate the data to extract tag name, content pairs.
			for (int i = 0; i < data.length; i = i+2) {
	
				if (data[i] == null) {
					data[i] = "";
				}
	
				xml += wrapElement(data[i], data[i+1]);
			}
			
		}
		catch (Exception exception)
		{
			
		}
		
		// return the concatenated xml
		return xml;
	}

	// extract a specific element from the xml string
	protected static String extractElement(String xml, String element) {
		String value = "";

		try {
			// Matches only a bare tag, first occurrence: for "<a>x</a>" and "a", start is 0 + 1 +
			// 2 = 3, end is 4, giving "x". A missing open or close tag yields "".
			int open = xml.indexOf("<" + element + ">");
			if (open < 0) {
				return value;
			}
			int start = open + element.length() + 2;
			int end = xml.indexOf("</" + element + ">");

			value = xml.substring(start, end);
		} catch (Exception e) {
			value = "";
		}

		// return the value
		return value;
	}

}
