package com.tellalix.mvolveapphybrid;

/**
 * The example app: stands in for an app built on the hybrid library (not part of the news app). It gives
 * only what the library asks of a subclass, its locales, plus the URLs of its version file and configuration
 * on the stub server. Its bundled configuration is src/test/res/raw/config.xml.
 */
public class HybridExampleApplication extends MMHybridApplication {

	@Override
	public String[] getAvailableLocales() {
		return new String[] {"en"};
	}

	@Override
	public String getVersionFileUrl() {
		return "http://pages.hybrid.example/example/version";
	}

	@Override
	public String getConfigurationFileUrl() {
		return "http://pages.hybrid.example/example/config";
	}
}
