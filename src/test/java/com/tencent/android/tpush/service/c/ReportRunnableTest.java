/*
 * Runs ReportRunnable for report types 1, 2 and 3 against the started app and checks the single
 * log line each leaves under "SrvMessageManager". Types 1 and 2 reach their own reports, type 2
 * with a time of -1, while any other type gives only a warning.
 */
package com.tencent.android.tpush.service.c;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.Log;

import com.talsarix.co3k.AppTest;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

@RunWith(RobolectricTestRunner.class)
public class ReportRunnableTest {

	private static LogItem runReport(Activity app, int type) {
		// Clearing the log first lets each run be counted on its own.
		ShadowLog.clear();
		new ReportRunnable(new a(), app, type).run();
		List<LogItem> logs = ShadowLog.getLogsForTag("SrvMessageManager");
		assertEquals(1, logs.size());
		return logs.get(0);
	}

	@Test
	public void eachTypeRunsItsOwnReportAndOthersOnlyWarn() throws Exception {
		Activity app = AppTest.start();
		assertEquals("report 1 ran", runReport(app, 1).msg);
		assertEquals("report 2 ran, time -1", runReport(app, 2).msg);
		LogItem other = runReport(app, 3);
		assertEquals(Log.WARN, other.type);
		assertEquals("unknown report type", other.msg);
	}
}
