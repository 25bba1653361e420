/*
 * Two DOM helpers. getNodeText reads the text value of a node's first child, and parseXml turns a
 * string into a normalized org.w3c.dom Document, returning null when parsing fails.
 */
package com.pelvino.triton;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XmlUtils {
    
    private static String TAG = "bi";

    /**
     * Returns an empty string when the node is null, has no child, or its first child has no
     * value. Only the first child is read; for <a>x<b/>y</a> the result is "x".
     */
    public static String getNodeText(Node node) {
        String value = "";
        if (node != null && node.getFirstChild() != null && node.getFirstChild().getNodeValue() != null) {
            value = node.getFirstChild().getNodeValue();
        }

        if (value == null) {
            value = "";
        }

        return value;
    }

    public static Document parseXml(String xml) {

        DocumentBuilderFactory dbFactory = null;
        DocumentBuilder dBuilder = null;
        Document doc = null;

        try {

            dbFactory = DocumentBuilderFactory.newInstance();

            // keep external entities out of the parsed document where the parser allows it
            try {
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (ParserConfigurationException unsupported) {
                // the platform parser does not support these features
            }

            dBuilder = dbFactory.newDocumentBuilder();
            // A StringReader wrapped in an InputSource parses the string as characters, with no
            // byte decoding step.
            doc = dBuilder.parse(new InputSource(new StringReader(xml)));

            // Normalizing merges adjacent text nodes, which lets getNodeText get the full text
            // from the first child when no other element splits the text.
            doc.getDocumentElement().normalize();

        }
        catch (Exception ex) {
            // unparseable input leaves the document null
        }

        // Callers must check for null, because any exception during parsing or normalizing is
        // caught and leaves doc null.
        return doc;
    }

}
