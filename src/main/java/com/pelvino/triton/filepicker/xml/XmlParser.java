/*
 * Wraps the JDK DOM parser for small XML strings and reads element text and booleans from parsed
 * nodes, returning empty or false values instead of throwing.
 */
package com.pelvino.triton.filepicker.xml;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XmlParser {
    private static final String TAG = "a";
    public XmlParser(String className) { }

    /**
     * Reads only the first child's value. An element with no children, or whose first child is an
     * element, yields an empty string.
     */
    public String getNodeText(Node node){
        String text = "";

        if(node != null){
            if(node.getFirstChild() != null &&
                    node.getFirstChild().getNodeValue() != null)
                text = node.getFirstChild().getNodeValue();
        }

        return text;
    }

    /**
     * Returns null when the input cannot be read or parsed, for example a null string or malformed
     * markup.
     */
    public Document parseXml(String xml){
        Document document = null;
        try {
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // refuse DOCTYPE declarations where the parser supports it, so no external entities are resolved
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {}
            DocumentBuilder builder = factory.newDocumentBuilder();
            document = builder.parse(is);
            // Merges adjacent text nodes so that getNodeText finds the whole value in a single
            // first child.
            document.getDocumentElement().normalize();
        } catch (Exception e){}
        return document;
    }

    public boolean getBoolean(Node node){
        boolean retValue = false;

        String text = getNodeText(node);
        if(text != null &&
                text.trim().length() > 0){
            if(text.equalsIgnoreCase("false") ){
                retValue = false;
            } else if(text.equalsIgnoreCase("true") ) {
                retValue = true;
            } else if(!text.equalsIgnoreCase("0")){
                retValue = true;
            }
        }

        return retValue;
    }
}
