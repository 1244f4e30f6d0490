package com.nortetix.io;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class provides callback-based streaming for XML parsing.
 *
 * Usage:
 * 1. Create a class as a container of data that should receive callbacks, and create callback methods in it.
 * 2. Register the callback method names with addContainerCallback and addElementCallback for the element paths
 *    of interest. Container callbacks receive (boolean started, Attributes) and may return a new target for the
 *    nested elements; element callbacks receive the element content converted to the given class.
 * 3. Call parse with the stream and the starting target.
 */

/*
 * More Usage Info:
 * This parser defines paths in an XPath-like manner but with these differences:
 * 1) Only use element names, not attributes, etc.
 * 2) Use only full paths from the root, each element followed by '/' (no starting with 'deeper' elements and
 *    no //). Paths are matched case-insensitively.
 * 3) If content is aggregated, the parser hands all of the contents for a given instance of an element to its
 *    callback in one chunk; otherwise the callback gets the fragments together with an extra boolean flag.
 */
public class XmlParser {

	private boolean aggregateContent;
	private Object target;
	private Map<String, CallbackDescriptor> containerCallbacks = new HashMap<String, CallbackDescriptor>();
	private Map<String, CallbackDescriptor> elementCallbacks = new HashMap<String, CallbackDescriptor>();
	private static final Class[] containerParams = new Class[] { boolean.class, Attributes.class };
	private XMLReader xReader;
	private EventHandler handler;

	private boolean verbose = false;

	public boolean verbose() {
		return verbose;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}


	public XmlParser(){
		this(true);
	}


	public XmlParser(boolean aggregateContent ) {
		this.aggregateContent = aggregateContent;
		handler = new EventHandler();

		try {
			SAXParserFactory thisFactory = SAXParserFactory.newInstance();
			// external entities are never resolved
			thisFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			thisFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xReader = thisFactory.newSAXParser().getXMLReader();
			xReader.setContentHandler(handler);
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		} catch (SAXException e) {
			throw new RuntimeException("Error initializing SAX xml parser", e);
		}
	}


	public synchronized void addContainerCallback(String callbackName, String path) {
		containerCallbacks.put(path.toLowerCase(),new CallbackDescriptor(callbackName, containerParams));
	}


	public synchronized void addElementCallback(String callbackName, Class conversionClass, String path) {
		Class[] elementParams;
		if(aggregateContent) {
			elementParams = new Class[]{conversionClass};
		}
		else{
			elementParams = new Class[] { conversionClass, boolean.class };
		}
		elementCallbacks.put(path.toLowerCase(), new CallbackDescriptor(callbackName, elementParams));
	}


	public synchronized void parse(InputStream stream, Object startingTarget) throws IOException, SAXException {
		if(verbose ) {
			System.out.println("Beginning parse - element callbacks: " + elementCallbacks);
			System.out.println("container callbacks: " + containerCallbacks);
		}
		setTarget(startingTarget);
		xReader.parse(new InputSource(stream));
	}


	private synchronized Object target() {
		return target;
	}


	private synchronized void setTarget(Object input) {
		target = input;
	}


	private class EventHandler extends DefaultHandler{

		private CallbackDescriptor containerCallback;
		private CallbackDescriptor elementCallback;
		private StringBuffer currentData = new StringBuffer();
		private StringBuffer currentElement = new StringBuffer();
		private Stack<XMLParsingContext> containerStack = new Stack<XMLParsingContext>();

		private class XMLParsingContext {
			public XMLParsingContext(CallbackDescriptor containerCB, CallbackDescriptor elementCB, Object contextTarget, Attributes attributes) {
				containerCBDescriptor = containerCB;
				elementCBDescriptor = elementCB;
				this.contextTarget = contextTarget;
				this.attributes = attributes;
			}
			public XMLParsingContext(){}
			CallbackDescriptor containerCBDescriptor;
			CallbackDescriptor elementCBDescriptor;
			Object contextTarget;
			Attributes attributes;
		}

		public void startElement(String uri, String name, String qName, Attributes atts) {
			currentElement.append(qName + '/');
			if(verbose) {
				System.out.println("Starting element: " + currentElement);
			}
			containerStack.push(new XMLParsingContext(containerCallback, elementCallback, target(), atts));
			elementCallback = elementCallbacks.get( currentElement.toString().toLowerCase() );
			containerCallback = containerCallbacks.get( currentElement.toString().toLowerCase() );
			if(containerCallback != null) {
				try {
					Object newTarget = containerCallback.invoke(target(),new Object[]{true, atts}); // sending 'true' as 'element was started' flag
					if(newTarget != null) {
						setTarget(newTarget);
					}
				} catch (IllegalAccessException ex) {
					ex.printStackTrace();
				} catch (InvocationTargetException ex) {
					ex.printStackTrace();
				} catch (NoSuchMethodException ex) {
					String error = "Could not find container callback method " + containerCallback.userDescription() + " in class: " + target().getClass();
					throw new RuntimeException(error);
				}
			}
		}


		public void endElement(String uri, String name, String qName) {
			if(elementCallback != null) {
				if(currentData.length() > 0) {
					sendData();
				}
			}
			currentElement.setLength(currentElement.length() - qName.length() - 1); // chop off the last element + slash
			// restore state
			XMLParsingContext currentContext = containerStack.pop();
			setTarget(currentContext.contextTarget); // restore prior target
			if(containerCallback != null) { // call out to container callback with the 'false' 'end of element' flag and the attributes of the container that just ended
				try {
					containerCallback.invoke(target(),new Object[]{false, currentContext.attributes});
				} catch (IllegalAccessException ex) {
					ex.printStackTrace();
				} catch (InvocationTargetException ex) {
					ex.printStackTrace();
				} catch (NoSuchMethodException ex) {
					throw new RuntimeException(ex.getMessage());
				}
			}
			containerCallback = currentContext.containerCBDescriptor; // restore prior container callback
			elementCallback = currentContext.elementCBDescriptor; // restore prior element callback
		}


		public void characters(char[] ch, int offset, int length) {
			if(elementCallback != null) {
				if(aggregateContent == false) {
					if(currentData.length() > 0) { // send the fragment
						sendData();
					}
				}
				currentData.append(ch, offset, length);
			}
		}


		private void sendData() {
			Object convertedData = convertData(currentData.toString(), elementCallback.paramTypes[0]);
			Object[] params;
			if(aggregateContent) {
				params = new Object[] { convertedData };
			}
			else{
				params = new Object[] { convertedData, true };
			}
			try{
				if(verbose ) {
					System.out.println("Triggering callback for " + currentElement + " with data: " + convertedData);
				}
				elementCallback.invoke(target(),params);
			    currentData.setLength(0);
			} catch (IllegalAccessException ex) {
				ex.printStackTrace();
			} catch (InvocationTargetException ex) {
				ex.printStackTrace();
			} catch (NoSuchMethodException ex) {
				String error = "Could not find element callback method " + elementCallback.userDescription() + " in class: " + target().getClass();
				throw new RuntimeException(error);
			}
		}


		private Object convertData(String input, Class conversionClass) {
			if(conversionClass == String.class) {
				return input;
			}
			else if(conversionClass == BigDecimal.class) { // special case, BigDecimal has no valueOf(String)
				return new BigDecimal(input.trim());
			}
			else if(conversionClass == BigInteger.class) { // special case, BigInteger has no valueOf(String) either
				return new BigInteger(input.trim());
			}
			try {
				return conversionClass.getMethod("valueOf", String.class).invoke(null, input);
			} catch (IllegalAccessException ex) {
				ex.printStackTrace();
			} catch (NoSuchMethodException ex) {
				ex.printStackTrace();
			} catch (InvocationTargetException ex) {
				ex.printStackTrace();
			}
			return null;
		}
	}


	private class CallbackDescriptor {

		String methodName;
		Class[] paramTypes;

		public CallbackDescriptor(String methodName, Class[] paramTypes) {
			this.methodName = methodName;
			this.paramTypes = paramTypes;
		}
		
		public Object invoke(Object targetObject, Object[] parameters) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
			if(targetObject instanceof Class) {
				return ((Class)targetObject).getMethod( methodName, paramTypes ).invoke(null, parameters);
			}
			return targetObject.getClass().getMethod(methodName, paramTypes).invoke(targetObject, parameters);
		}


		public String userDescription() {
			StringBuffer description = new StringBuffer();
			description.append(methodName + "(");
			for(int n = 0; n < paramTypes.length; n++) {
				if(n > 0) {
					description.append(", ");
				}
				description.append(paramTypes[n].getName());
			}
			description.append(")");
			return description.toString();
		}
	}


	//   Test Suite Stuff ===============================================================================

	public static class SelfTest {
		public static void main(String[] args) throws Exception {
			XmlParser parser = new XmlParser();
			parser.addElementCallback("setShippingMethodCode", String.class, "RatingServiceSelectionResponse/RatedShipment/Service/Code/");
			parser.addElementCallback("setPrice", BigDecimal.class, "RatingServiceSelectionResponse/RatedShipment/TotalCharges/MonetaryValue/");
			parser.addElementCallback("setServiceOptionPrice", BigDecimal.class, "RatingServiceSelectionResponse/RatedShipment/ServiceOptionsCharges/MonetaryValue/");
			parser.addElementCallback("setTransportationPrice", BigDecimal.class, "RatingServiceSelectionResponse/RatedShipment/TransportationCharges/MonetaryValue/");
			parser.addElementCallback("setBillingWeight", Float.class, "RatingServiceSelectionResponse/RatedShipment/BillingWeight/Weight/");
			parser.parse(new FileInputStream("/Users/sample/Projects/sample support/shop_result.xml"), new TestTarget());
		}


		private static class TestTarget {

			public void setResponseCode(Integer input) {
				System.out.println("responseCode: (" + input + ")");
			}


			public void setShippingMethodCode(String input) {
				System.out.println("shippingMethodCode: (" + input + ")");
			}


			public void setPrice(BigDecimal input) {
				System.out.println("price: (" + input + ")");
			}


			public void setServiceOptionPrice(BigDecimal input) {
				System.out.println("serviceOptionPrice: (" + input + ")");
			}


			public void setTransportationPrice(BigDecimal input) {
				System.out.println("transportationPrice: (" + input + ")");
			}

			public void setBillingWeight(Float input) {
				System.out.println("billingWeight: (" + input + ")");
			}
		}
	}
}
