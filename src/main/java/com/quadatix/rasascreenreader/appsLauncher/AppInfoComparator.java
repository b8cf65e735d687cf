/*
 * Orders AddCommandActivity.AppInfo items through AddCommandActivity.compareByName. Both arguments
 * must be AppInfo, or the casts throw.
 */
package com.quadatix.rasascreenreader.appsLauncher;

import java.util.Comparator;

public final class AppInfoComparator implements Comparator {
	@Override
	public final int compare(Object obj1, Object obj2) {return AddCommandActivity.compareByName((AddCommandActivity.AppInfo) obj1, (AddCommandActivity.AppInfo) obj2);}
}
