/*
 * A Transferable whose flavors and data are whatever has been put into one HashMap, so the order
 * from getTransferDataFlavors is unspecified and each request for a flavor returns the same stored
 * object. setPlainText and setHtmlText each store one text under several flavors; put adds any
 * other pair.
 */
package com.nortetix.swing;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class FlavorMap implements Transferable {

    final Map<DataFlavor, Object> dataFlavors = new HashMap<DataFlavor, Object>();
	public static final DataFlavor HTML_STRING;
	public static final DataFlavor HTML_READER;
	public static final DataFlavor HTML_STREAM;
	public static final DataFlavor INTEGER;
	static {
		try {
			HTML_STRING = new DataFlavor("text/html;class=java.lang.String");
			HTML_READER = new DataFlavor("text/html;class=java.io.Reader");
			HTML_STREAM = new DataFlavor("text/html;charset=utf-8;class=java.io.InputStream");

			// dataFlavorFor builds a JVM-local object reference flavor, which carries the object
			// itself and only serves transfers inside one JVM.
			INTEGER = dataFlavorFor(Integer.class);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public static DataFlavor dataFlavorFor(Class aClass) {
		try {
			return new DataFlavor("application/x-java-jvm-local-objectref;class=" +
			aClass.getName());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public DataFlavor[] getTransferDataFlavors() {
        return dataFlavors.keySet().toArray(new DataFlavor[dataFlavors.size()]);
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return dataFlavors.containsKey(flavor);
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return dataFlavors.get(flavor);
    }

    public void setPlainText(String s) {
        dataFlavors.put(DataFlavor.stringFlavor, s);
        // The byte stream uses the platform default charset; a null string throws
        // NullPointerException here, after the String flavor is already stored.
        dataFlavors.put(DataFlavor.getTextPlainUnicodeFlavor(), new ByteArrayInputStream(s.getBytes()));
    }

    public void setHtmlText(String s) {
        dataFlavors.put(HTML_STRING, s);
        // The Reader and stream are created once per call and handed out as they are on every
        // request, so their content can be read only once.
        dataFlavors.put(HTML_READER, new StringReader(s));
        try {
            dataFlavors.put(HTML_STREAM, new ByteArrayInputStream(s.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public void put(DataFlavor dataFlavor, Object selection) {
        dataFlavors.put(dataFlavor, selection);
    }

}
