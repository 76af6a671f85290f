/*
 * Builds a tree of MMXMLElement objects from an XML string with a SAX parse on the calling thread.
 * parseSynchronously seeds a stack with a nameless root. startElement attaches each new element to
 * the element on top of the stack and pushes it, characters appends text to the top element, and
 * endElement pops it and trims its text. The delegate then hears of success or failure, and
 * getRootElement returns the root, or null after a failure.
 */
package com.tellalix.mvolveappcore;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds an MMXMLElement tree from an XML string.
 */
public class MMXMLParser extends DefaultHandler {

	private String mXml;
	private MMXMLParserDelegate mDelegate;
	private MMXMLElement mRoot;
	/**
	 * Elements still open, innermost on top; the root sits at the bottom for the whole parse.
	 */
	private Deque<MMXMLElement> mStack = new ArrayDeque<MMXMLElement>();

	private MMXMLParser(String xml, MMXMLParserDelegate delegate) {
		mXml = xml;
		mDelegate = delegate;
	}

	public static MMXMLParser createMMXMLParser(String xml, MMXMLParserDelegate delegate) {
		return new MMXMLParser(xml, delegate);
	}

	/**
	 * Parses on the calling thread, then tells the delegate, if any. After a failure the root
	 * element is null.
	 */
	public MMXMLParser parseSynchronously() {
		// A new root and an emptied stack let the same parser run again, even after a failed parse
		// left elements on the stack.
		mRoot = new MMXMLElement(null);
		mStack.clear();
		mStack.push(mRoot);
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(mXml)), this);
		}
		catch (Exception e) {
			MMLog.e(MMXMLParser.class.getSimpleName(), "XML parsing failed", e);
			mRoot = null;
			if (mDelegate != null)
				mDelegate.MMXMLParserDidFail(this, e);
			return this;
		}
		if (mDelegate != null)
			mDelegate.MMXMLParserDidFinish(this);
		return this;
	}

	public MMXMLElement getRootElement() {
		return mRoot;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		MMXMLElement element = new MMXMLElement(qName);
		for (int i = 0; i < attributes.getLength(); i++) {
			element._attributes.put(attributes.getQName(i), attributes.getValue(i));
		}
		// peek never returns null here, because every push is matched by a pop and the root is
		// never popped.
		mStack.peek()._elements.add(element);
		mStack.push(element);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		MMXMLElement element = mStack.peek();
		// SAX may split one text run into several calls, so text is appended; text around a child
		// joins in the parent, so "<a>x<b/>y</a>" gives a the text "xy".
		element._foundCharacters += new String(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		MMXMLElement element = mStack.pop();
		element._foundCharacters = element._foundCharacters.trim();
	}

	public interface MMXMLParserDelegate {

		void MMXMLParserDidFail(MMXMLParser parser, Throwable e);

		void MMXMLParserDidFinish(MMXMLParser parser);

	}
}
