// Stands in for ActionBar-PullToRefresh's setup builder.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {
	public static SetupWizard from(Activity activity) {
		return new SetupWizard();
	}

	public static class SetupWizard {
		private View[] mPullable;
		private OnRefreshListener mListener;

		/**
		 * This stub ignores the options, unlike the library, which uses them to set up its header.
		 */
		public SetupWizard options(Options options) {
			return this;
		}

		public SetupWizard theseChildrenArePullable(View... views) {
			mPullable = views;
			return this;
		}

		/** No list: every direct child of the layout is pullable. */
		public SetupWizard allChildrenArePullable() {
			mPullable = null;
			return this;
		}

		public SetupWizard listener(OnRefreshListener listener) {
			mListener = listener;
			return this;
		}

		public void setup(PullToRefreshLayout layout) {
			layout.setup(mPullable, mListener);
		}
	}
}
