/*
 * Responds to any broadcast sent to it by writing a debug log line and showing a long toast; the
 * intent's contents are never read.
 */
package com.talsarix.co3k;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class AlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {

        Log.d("AnotherAlarmReceiver ", "========sssssssssss============");
        Toast.makeText(context, "你设置的闹铃时间到了",
                Toast.LENGTH_LONG).show();

    }

}
