/*
 * Stand-in for the cocos2d-x engine's activity (the engine is not in this project).
 * Only the members that the game calls.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
	private static String packageName;

	protected void setPackageName(String packageName) {
		Cocos2dxActivity.packageName = packageName;
	}
}
