/*
 * Builds an XML document around one root element, named in the constructor, and serializes it as a
 * single-line string. The add methods and the import methods each append only directly under that
 * root, so deeper nesting is made by building a separate GpxBuilder and importing its root. Calls
 * must come before toXmlString, which serializes the document as it stands at that moment.
 */
package com.raltero.android.util;

import java.io.StringWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GpxBuilder {
	DocumentBuilderFactory docFactory;
	DocumentBuilder docBuilder;
	Document doc;
	Element rootElement;
		
	public GpxBuilder(String rootName) {
		super();
		docFactory = DocumentBuilderFactory.newInstance();
		try {
			docBuilder = docFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}		
		doc = docBuilder.newDocument();
		rootElement = doc.createElement(rootName);
		doc.appendChild(rootElement);		
	}

	/**
	 * Adding an attribute whose name is already on the root replaces the old value, because
	 * setAttributeNode swaps out any attribute node of the same name.
	 */
	public void addAttribute(String name, String value) {
		Attr attr = doc.createAttribute(name);
		attr.setValue(value);
		rootElement.setAttributeNode(attr);		
	}
	
	public void addTextElement(String elementName, String elementText) {
		Element element = doc.createElement(elementName);
		element.appendChild(doc.createTextNode(elementText));
		rootElement.appendChild(element);		
	}

	@Override
	public String toString() {
		return toXmlString();
	}

	public void addElement(String elementName) {
		Element element = doc.createElement(elementName);
		rootElement.appendChild(element);		
	}
	
	public String toXmlString() {
		String xmlString;
		try {
			Transformer transformer = TransformerFactory.newInstance()
				    .newTransformer();
				DOMSource source = new DOMSource(doc);
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			    StringWriter stringWriter = new StringWriter();
			    StreamResult result = new StreamResult(stringWriter);
			    transformer.transform(source, result);
			    // Strips every CR and LF, including any inside text content, so a name "a\nb"
			    // comes out as "ab".
			    xmlString = stringWriter.getBuffer().toString().replaceAll("\n|\r", "");		

		} catch (TransformerConfigurationException e) {
			// On a transform failure the returned string is the exception message, not XML.
			xmlString = e.getMessage();
		} catch (TransformerException e) {
			xmlString = e.getMessage();
		}	
		return xmlString;
	}
	
	public Element getRoot() {
		return rootElement;
	}
	
	public void importElement(Element element) {
		// A deep import copies the element and all its descendants into this document, as DOM
		// forbids appending a node owned by another document; the source element is left
		// unchanged.
		Node node = doc.importNode(element, true);
		rootElement.appendChild(node);
	}
	
	public void importElements(List<Element> elements) {
		for (Element element : elements)
			importElement(element);
	}

}
