package org.valnerex.hybrid;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches QCAndroid under Robolectric, the host here, makes a Loading and a Map view
 * through the createView command and prints the activity's views. Run: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() {
		QCAndroid activity = Hybrid.start();
		Hybrid.createView("Loading", "{'id':'loading','visibility':'visible','backgroundColor':'black','loadSettings':{'width':64,'height':64}}");
		Hybrid.createView("Map", "{'id':'map','z-index':5,'width':480,'height':320,'overlays':[{'type':'locations','points':"
				+ "[{'id':'p','latitude':40.3,'longitude':-111.7,'title':'Office','description':'Main street'}]}]}");
		ViewGroup frame = (ViewGroup) activity.findViewById(android.R.id.content);
		for (int i = 0; i < frame.getChildCount(); i++) {
			View view = frame.getChildAt(i);
			System.out.println(view.getClass().getSimpleName() + " tag=" + view.getTag() + " z-index="
					+ ((QCView) view).getZIndex());
		}
		System.out.println("main view URL: " + shadowOf(activity.mainView).getLastLoadedUrl());
	}
}
