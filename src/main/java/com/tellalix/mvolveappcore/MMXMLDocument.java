package com.tellalix.mvolveappcore;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.tellalix.mvolveappcore.MMXMLParser.MMXMLParserDelegate;

import java.io.Serializable;

/**
 * Loads and parses an XML document. getElementForKey gives the top XML element, so a document
 * reads like a parser's root element.
 */
public class MMXMLDocument implements Serializable {

	private static final long serialVersionUID = -3203547615922722016L;

	private MMXMLElement mRoot = new MMXMLElement(null);
	private transient MMXMLDocumentDelegate mDelegate = null;

	/**
	 * Loads asynchronously, and the document stays empty until didFinish. A download or parse
	 * failure ends in didFail. The delegate may be called off the UI thread.
	 */
	public MMXMLDocument(String path, final MMXMLDocumentDelegate delegate) {
		mDelegate = delegate;
		MMASIHTTPManager.get(path, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String response) {
				MMXMLParser.createMMXMLParser(response, new MMXMLParserDelegate() {

					@Override
					public void MMXMLParserDidFinish(MMXMLParser parser) {
						mRoot = parser.getRootElement();

						if (mDelegate != null)
							mDelegate.MMXMLDocumentDidFinish(MMXMLDocument.this);
					}

					@Override
					public void MMXMLParserDidFail(MMXMLParser parser, Throwable e) {
						if (mDelegate != null)
							mDelegate.MMXMLDocumentDidFail(MMXMLDocument.this, e);
					}

				}).parseSynchronously();
			}

			@Override
			public void onFailure(Throwable e, String response) {
				if (mDelegate != null)
					mDelegate.MMXMLDocumentDidFail(MMXMLDocument.this, e);
			}

		});
	}

	public MMXMLElement getElementForKey(String key) {
		return mRoot.getElementForKey(key);
	}

	public static MMXMLDocument createMMXMLDocument(String path, MMXMLDocumentDelegate delegate) {
		return new MMXMLDocument(path, delegate);
	}

	public interface MMXMLDocumentDelegate {

		void MMXMLDocumentDidFail(MMXMLDocument document, Throwable e);

		void MMXMLDocumentDidFinish(MMXMLDocument document);

	}
}
