// Stands in for ActionBar-PullToRefresh's Options; this header never minimizes, so it holds nothing.
package uk.co.senab.actionbarpulltorefresh.library;

public class Options {
	public static Options create() {
		return new Options();
	}

	public Options noMinimize() {
		return this;
	}

	public Options build() {
		return this;
	}
}
