/*
 * Holds the app's version number, read from the "version" element of an XML document. The
 * no-argument constructor loads the document from the application's version-file URL. Its delegate
 * callbacks then tell the application whether the file arrived. The other constructor reads an
 * already parsed element.
 */
package com.tellalix.mvolveapphybrid;

import com.tellalix.mvolveappcore.MMXMLDocument;
import com.tellalix.mvolveappcore.MMXMLElement;

import java.io.Serializable;

public class MMHybridVersionFile implements Serializable,
		MMXMLDocument.MMXMLDocumentDelegate {
	private static final long serialVersionUID = 6305664574700164998L;
	private static final String versionKey = "version";
	private MMXMLDocument _xml = null;
	protected MMXMLElement _version = null;

	public MMHybridVersionFile() {
		_xml = MMXMLDocument
				.createMMXMLDocument(MMHybridApplication
						.getMMHybridApplication()
						.getVersionFileUrl(), this);
	}
	
	public MMHybridVersionFile(MMXMLElement doc) {
		this._version = doc.getElementForKey(versionKey);
	}

	@Override
	public void MMXMLDocumentDidFail(MMXMLDocument document, Throwable e) {
		MMHybridApplication.getMMHybridApplication()
				.onlineVersionFileNOTReceived();
	}

	@Override
	public void MMXMLDocumentDidFinish(MMXMLDocument document) {
		// The application is told the file arrived even when the document is null; in that case
		// _version keeps its previous value.
		if (document != null)
			_version = document.getElementForKey(versionKey);

		MMHybridApplication.getMMHybridApplication()
				.onlineVersionFileReceived();
	}

	public int getVersion() {
		// Returns 0 when no version element was found; otherwise the element's text is parsed as a
		// decimal int.
		return _version == null ? 0 : Integer.parseInt(_version.getFoundCharacters());
	}
}
