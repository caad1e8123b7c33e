/*
 * Runnable holding an instance of a, a Context and a report type. For type 1, run calls
 * a.access$4800 with a null third argument; for type 2, it calls a.access$5600 with -1L. Any other
 * type is passed with the "SrvMessageManager" tag to com.tencent.android.tpush.a.a.h.
 */
package com.tencent.android.tpush.service.c;

import android.content.Context;

class ReportRunnable implements Runnable {
	final a outer;
	Context context;
	int reportType;

	public ReportRunnable(a outer, Context context, int reportType) {
		this.outer = outer;
		this.context = context;
		this.reportType = reportType;
	}

	@Override
	public void run() {
		switch (this.reportType) {
		case 1:
			a.access$4800(this.outer, this.context, null);
			break;
		case 2:
			a.access$5600(this.outer, this.context, -1L);
			break;
		default:
			com.tencent.android.tpush.a.a.h("SrvMessageManager", "unknown report type");
			break;
		}
	}

}
