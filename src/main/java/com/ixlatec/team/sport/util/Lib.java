package com.ixlatec.team.sport.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.ixlatec.team.sport.R;
import com.ixlatec.team.sport.provider.TeamCoachContentProvider;

public class Lib {
	/**
	 * The trial build is the one that holds the demo provider class.
	 */
	public static boolean isTrialVersion(Context context) {
		return TeamCoachContentProvider.getProviderPackage().contains(".demo.");
	}

	/**
	 * In the trial, a long click does not select text to copy: it only tells that the feature is
	 * for the full version.
	 */
	public static View.OnLongClickListener getTrialCopyPastDisableLongClickListener(final Context context) {
		return new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(context, R.string.trial_feature_copy_paste, Toast.LENGTH_LONG).show();
				return true;
			}
		};
	}

	public static Intent getBuyFullVersionIntent(Context context) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getString(R.string.full_version_package)));
	}

	public static String getAppPackage(Context context) {
		return context.getPackageName();
	}
}
