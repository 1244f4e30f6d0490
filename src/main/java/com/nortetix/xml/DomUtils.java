package com.nortetix.xml;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Small helpers for reading and printing DOM trees. */
public class DomUtils {

    /** @return the direct child elements of parent with the given name, in document order */
    public static List<Element> getChildElements(Node parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && hasName(child, name)) {
                result.add((Element) child);
            }
        }
        return result;
    }

    /** @return the text of the first direct child element with the given name, or null if there is none */
    @Nullable
    public static String getChildText(Node parent, String name) {
        List<Element> children = getChildElements(parent, name);
        return children.isEmpty() ? null : children.get(0).getTextContent();
    }

    /** @return the text of the first direct child element with the given name, trimmed if asked; null if there is none */
    @Nullable
    public static String getChildText(Element parent, String name, boolean trim) {
        String result = getChildText(parent, name);
        return result != null && trim ? result.trim() : result;
    }

    /** @return the text of the first descendant element with the given name (depth first), or null if there is none */
    @Nullable
    public static String getRecursiveChildText(Node parent, String name) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                if (hasName(child, name)) {
                    return child.getTextContent();
                }
                String result = getRecursiveChildText(child, name);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * @param doc the document
     * @param node the node to print; null prints the whole document
     * @return the node as XML text
     */
    public static String dumpXml(Node doc, @Nullable Node node) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node == null ? doc : node), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            throw new RuntimeException(e);
        }
    }

    private static boolean hasName(Node node, String name) {
        return name.equals(node.getNodeName()) || name.equals(node.getLocalName());
    }
}
