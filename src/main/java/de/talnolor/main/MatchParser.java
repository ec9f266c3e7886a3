/*
 * Parses the whole XML answer into a DOM, then walks it depth first, calling onStart, one
 * onResponse per element in document order, and onFinish.
 */
package de.talnolor.main;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads an XML answer and reports every element in document order to the callback:
 * onResponse(tag, attributes, isLastElement, text content).
 */
public class MatchParser {
	private final NetworkCallback callback;

	public MatchParser(NetworkCallback callback) {
		this.callback = callback;
	}

	public void parse(byte[] data) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(data)).getDocumentElement();
		callback.onStart();
		walk(root, true);
		callback.onFinish();
	}

	private void walk(Element e, boolean last) {
		Hashtable<String, String> attributes = new Hashtable<String, String>();
		NamedNodeMap map = e.getAttributes();
		for (int i = 0; i < map.getLength(); i++)
			attributes.put(map.item(i).getNodeName(), map.item(i).getNodeValue());
		// The last element child is found first so the flag is true only for the final element of
		// the document: the root passes true, a child keeps it only as its parent's last element,
		// and an element with children reports false, e.g. in <a><b/><c/></a> only c gets true.
		Element lastChild = null;
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				lastChild = (Element) n;
		// getTextContent includes the text of all descendants, trimmed.
		callback.onResponse(e.getTagName(), attributes, last && lastChild == null, e.getTextContent().trim());
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				walk((Element) n, last && n == lastChild);
	}
}
