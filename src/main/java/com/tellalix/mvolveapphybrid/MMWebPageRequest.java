/*
 * Carries one web page request between a provider and its delegate. It holds the URL, which may be
 * replaced, the parsed jsoup document once it is set, and a cancel flag. The flag is only recorded
 * here, so the code doing the work must poll isCancelled.
 */
package com.tellalix.mvolveapphybrid;

import org.jsoup.nodes.Document;

public class MMWebPageRequest {

	private Document _doc;
	private String _url;
	private MMWebPageProvider.MMWebPageRequestInterface _delegate;
	private boolean cancelled = false;

	public MMWebPageRequest(String url) {
		_url = url;
	}

	public Document getDocument() {
		return _doc;
	}

	public void setDocument(Document doc) {
		_doc = doc;
	}

	public MMWebPageProvider.MMWebPageRequestInterface getDelegate() {
		return _delegate;
	}

	public void setDelegate(MMWebPageProvider.MMWebPageRequestInterface delegate) {
		_delegate = delegate;
	}

	public String getUrl() {
		return _url;
	}

	public void changeUrl(String url) {
		_url = url;
	}

	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}

}
