package com.ixlatec.team.sport.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * The alarm alert shown while the device is unlocked, in a dialog window. When the screen goes
 * off it hands the alarm on to the full screen alert, which shows over the lock screen.
 */
public class AlarmAlert extends AlarmAlertFullScreen {

	private final BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent fullScreen = new Intent(context, AlarmAlertFullScreen.class);
			fullScreen.putExtra(Alarms.ALARM_INTENT_EXTRA, mEvent);
			fullScreen.putExtra(SCREEN_OFF, true);
			startActivity(fullScreen);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		registerReceiver(mScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mScreenOffReceiver);
	}
}
