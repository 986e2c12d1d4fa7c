/*
 * The activity is built through create, start, resume and visible, and the main looper is then run
 * until idle. Its decor view tree is walked to print texts, and is then drawn into a bitmap that
 * is written as a PNG.
 */
package pl.calvenix;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pl.calvenix.ui.activity.LoginActivity;

/**
 * Starts the app as its launcher does, prints what the first screen shows and saves it as
 * target/start-screen.png. Not part of the suite: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// This also makes AsyncTasks run inline, so work the login screen starts has finished once
		// idle returns.
		TestSupport.ensureServer();
		Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
		TestSupport.idle();
		System.out.println("Screen: " + activity.getTitle());
		View root = activity.getWindow().getDecorView();
		print(root);
		// createBitmap rejects a zero size, which a view that was never laid out would report.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// FileOutputStream does not create folders, so the target directory must already exist.
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/start-screen.png");
	}

	private static void print(View view) {
		// Hidden or gone views are skipped together with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// TextView subclasses such as buttons and edit fields are printed without descending into
		// them.
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			// An empty field falls back to its hint, so empty inputs still show what they ask for.
			CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
			if (text != null && text.length() > 0) {
				System.out.println("  " + view.getClass().getSimpleName() + ": " + text);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
