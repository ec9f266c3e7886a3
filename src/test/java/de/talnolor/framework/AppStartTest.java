package de.talnolor.framework;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.talnolor.main.TalnolorApp;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startShowsFirstPage() throws Exception {
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				System.out.println("UNCAUGHT in " + t.getName());
				e.printStackTrace(System.out);
			}
		});
		TalnolorApp app = Robolectric.buildActivity(TalnolorApp.class).setup().get();
		for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		System.out.println("DIALOG " + ShadowDialog.getLatestDialog());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 200 && app.getCurrentPage() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		System.out.println("init " + ((TalnolorBaseApp) app).initialized + " pending " + ((TalnolorBaseApp) app).pendingPage + " stacks " + ((TalnolorBaseApp) app).stacksByName);
		System.out.println("PAGE " + app.getCurrentPage() + " stack " + app.getCurrentStackName());
		assertNotNull(app.getCurrentPage());
	}
}
