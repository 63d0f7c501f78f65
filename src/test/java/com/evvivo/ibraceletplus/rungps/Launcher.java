package com.evvivo.ibraceletplus.rungps;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the host's part of Android and no more. Starts the server and bracelet stand-ins, starts
 * the app from its manifest (the Application, then the launcher activity) and lets it run, printing which
 * screen shows and what it says; then starts it a second time, as a user opening it again.
 * Run with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() {
		AppHost.start();
		for (int run = 1; run <= 2; run++) {
			// getLaunchIntentForPackage gives the manifest's launcher activity, or null if none is
			// declared, so a manifest without one fails here.
			Intent launch = AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName());
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			AppHost.launch(launch);
			show("start " + run);
			AppHost.run(8000);
			show("start " + run + ", 8 s later");
			// Every screen is closed so the second run starts from nothing, as a user reopening
			// the app would.
			AppHost.closeAll();
		}
	}

	private static void show(String when) {
		Activity a = AppHost.top();
		System.out.println("[" + when + "] screen: " + (a == null ? "none" : a.getClass().getSimpleName()) + AppHost.stackNames());
		if (a != null) {
			System.out.println("    says: " + AppHost.screenText());
		}
	}
}
