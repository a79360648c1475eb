/*
 * Launches one of the app's launcher activities the way a home screen would, after mounting
 * storage and optionally copying skin folders onto it. It finds the activity by resolving the
 * launcher intent within the app's package and matching the end of each class name against the
 * screen property. Once any dialog on screen has closed, it prints the grid entries, the visible
 * texts and the latest toast.
 */
package com.selnolix.FlashLight;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a phone's launcher would, with Robolectric as its host, and prints what the
 * screen shows. Not a test: run it with mvn test -Dtest=Start (see README.md).
 * -Dskins=DIR puts the skin folders of DIR on storage under FlashLight/; -Dscreen=OnlineChangeSkin
 * opens the online screen instead of LocalChangeSkin.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		File flashLight = Device.mountStorage();
		// Without the skins property, storage holds only what the activity itself creates.
		if (System.getProperty("skins") != null) {
			Device.putSkins(new File(System.getProperty("skins")), flashLight);
		}
		String screen = System.getProperty("screen", "LocalChangeSkin");
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// Limits the query to this app's own launcher entries.
		launcher.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		for (ResolveInfo entry : RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, 0)) {
			ActivityInfo info = entry.activityInfo;
			// Matching on a dot plus the name stops a screen name from matching the tail of a
			// longer class name: Skin would otherwise match LocalChangeSkin.
			if (info.name.endsWith("." + screen)) {
				// Makes the launcher intent explicit, so the built activity gets it as its
				// starting intent.
				launcher.setClassName(info.packageName, info.name);
				Activity activity = Robolectric.buildActivity(
						Class.forName(info.name).asSubclass(Activity.class), launcher).setup().get();
				Device.settle(new Callable<Boolean>() {
					public Boolean call() {
						Dialog dialog = ShadowDialog.getLatestDialog();
						// A screen that shows no dialog counts as settled at once.
						return dialog == null || !dialog.isShowing();
					}
				});
				print(activity);
				return;
			}
		}
		// Reached only when no launcher activity's name ends with the requested screen.
		System.out.println("no launcher entry named " + screen);
	}

	private void print(Activity activity) {
		System.out.println("== " + activity.getTitle());
		GridView grid = (GridView) activity.findViewById(
				activity instanceof LocalChangeSkin ? R.id.local_gridview : R.id.online_gridview);
		ListAdapter adapter = grid.getAdapter();
		// A hidden grid, or one without an adapter, prints no entries, as on the online screen
		// with no skins.
		for (int i = 0; grid.isShown() && adapter != null && i < adapter.getCount(); i++) {
			SkinItemMap skin = (SkinItemMap) adapter.getItem(i);
			System.out.println("grid: " + skin.getDirname()
					+ (skin.getPreview() != null ? " (preview)" : " (no preview)"));
		}
		printTexts(activity.getWindow().getDecorView());
		// Prints null when no toast was shown.
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
	}

	private void printTexts(View view) {
		// Only visible text views are printed. A text view that is hidden ends the descent on that
		// branch.
		if (view instanceof TextView && view.isShown()) {
			System.out.println("text: " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
