package com.evvivo.ibraceletplus.rungps;

/**
 * Robolectric takes this in place of CrashApplication in tests (the "Test" prefix rule). It runs the app's
 * onCreate unchanged; Robolectric calls onTerminate after every test, where the app's System.exit would end
 * the test JVM, a call a phone never makes.
 */
public class TestCrashApplication extends CrashApplication {
	/**
	 * No super call: CrashApplication's onTerminate would exit the test JVM.
	 */
	@Override
	public void onTerminate() {
	}
}
