// Stand-in for the push SDK's message manager, which is not part of this project: only the two
// members that ReportRunnable calls, each logging which report ran.
package com.tencent.android.tpush.service.c;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class a {
	static void access$4800(a outer, Context context, Intent intent) {
		Log.i("SrvMessageManager", "report 1 ran");
	}

	static void access$5600(a outer, Context context, long time) {
		Log.i("SrvMessageManager", "report 2 ran, time " + time);
	}
}
