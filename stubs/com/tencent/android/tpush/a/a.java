// Stand-in for the push SDK's logger, which is not part of this project: only the warning that
// ReportRunnable calls, sent to the Android log.
package com.tencent.android.tpush.a;

import android.util.Log;

public class a {
	public static void h(String tag, String msg) {
		Log.w(tag, msg);
	}
}
