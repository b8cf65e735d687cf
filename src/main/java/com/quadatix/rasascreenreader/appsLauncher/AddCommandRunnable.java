/*
 * Wraps one of two AddCommandActivity steps as a Runnable: action 0 loads the apps in the
 * background, and any other value reports that loading has finished.
 */
package com.quadatix.rasascreenreader.appsLauncher;

public final class AddCommandRunnable implements Runnable {
	public final int mAction;
	public final AddCommandActivity mActivity;

	public AddCommandRunnable(AddCommandActivity activity, int action) {
		mAction = action;
		mActivity = activity;
	}

	@Override
	public final void run() {
		if (mAction == 0)
			mActivity.loadAppsInBackground();
		else
			mActivity.onAppsLoaded();
	}
}
