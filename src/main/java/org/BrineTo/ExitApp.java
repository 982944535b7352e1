/*
 * Stores a Context through sync so that execute can later call kill_activity on it.
 */
package org.BrineTo;

import android.content.Context;

import com.ixnonex.shidishui.cn.MainActivity;

public class ExitApp {
	
	public static Context cx = null;
	
	public static void sync(Context context) {
		cx = context;
	}
	
	public static void execute() {
		if (cx != null) {
			// Throws ClassCastException unless sync was given a MainActivity.
			MainActivity inst = (MainActivity)cx;
			inst.kill_activity();
		}
	}
}
