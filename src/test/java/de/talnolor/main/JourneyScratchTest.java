package de.talnolor.main;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.talnolor.framework.JourneyStop;
import de.talnolor.framework.StartScreen;
import de.talnolor.framework.TalnolorFragment;
import de.talnolor.stub.HciServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JourneyScratchTest {
	static Object waitFor(TalnolorApp app, Class<?> c) throws Exception {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Object p = app.getCurrentPage();
			if (c.isInstance(p)) return p;
			Thread.sleep(50);
		}
		System.out.println("NOW " + app.getCurrentPage());
		return null;
	}

	@Test
	public void starts() throws Exception {
		HciServer server = null;
		for (int i = 0; server == null; i++) {
			try { server = new HciServer(8089); } catch (java.net.BindException e) { if (i > 600) throw e; Thread.sleep(200); }
		}
		server.start();
		try {
			TalnolorApp app = Robolectric.buildActivity(TalnolorApp.class).setup().get();
			ConnectionRequestScreen crs = (ConnectionRequestScreen) waitFor(app, ConnectionRequestScreen.class);
			if (crs == null) { app.openStack("connection"); crs = (ConnectionRequestScreen) waitFor(app, ConnectionRequestScreen.class); }
			System.out.println("CRS " + crs + " stack " + app.getCurrentStackName());
			SearchRequest sr = new SearchRequest(new Location("Orsund Hafen"), new Location("Brunnweiler"), TimeOfDay.of(20261212, 800));
			crs.setRequest(sr);
			for (int i = 0; i < crs.getItemCount(); i++) {
				JourneyStop js = crs.getItem(i);
				System.out.println(i + " " + js.getStyle() + " " + js.getValue());
			}
			JourneyStop search = null;
			for (int i = 0; i < crs.getItemCount(); i++) if ("TA_SHOW".equals(crs.getItem(i).getStyle())) search = crs.getItem(i);
			search.onClick(search.getFieldView());
			Object co = waitFor(app, ConnectionOverview.class);
			System.out.println("CO " + co + " dialog? ");
			ConnectionOverview ov = (ConnectionOverview) co;
			JourneyStop first = null;
			for (int i = 0; i < ov.getItemCount(); i++) {
				JourneyStop js = ov.getItem(i);
				System.out.println("CO " + i + " " + js.getTag() + " " + js.getStyle() + " " + js.getText() + " | " + js.getData());
				if (first == null && js.getData() instanceof Connection) first = js;
			}
			first.onClick(first.getFieldView());
			ConnectionDetails cd = (ConnectionDetails) waitFor(app, ConnectionDetails.class);
			for (int i = 0; cd != null && i < cd.getItemCount(); i++) {
				JourneyStop js = cd.getItem(i);
				System.out.println("CD " + i + " " + js.getTag() + " " + js.getStyle() + " " + js.getText() + " | " + js.getData());
			}
			org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(app);
			cd.prepareMenu(app, menu);
			for (int i = 0; i < menu.size(); i++) System.out.println("MENU " + menu.getItem(i).getTitle());
		} finally {
			server.stop();
		}
	}
}
