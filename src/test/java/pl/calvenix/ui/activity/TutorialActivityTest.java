/*
 * Opens the home screen for a synced user, then clears the activities it started on its own.
 * Pressing the info button must then start the tutorial. The tutorial is built twice from that
 * intent to check that its close button and the home (up) menu item each finish it.
 */
package pl.calvenix.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.calvenix.R;
import pl.calvenix.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

	/** The battery's info button opens the tutorial; its button and the up arrow close it. */
	@Test
	public void infoButtonOpensTutorialThatCloses() throws Exception {
		TestSupport.newSyncedUser();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.idle();
		// Drops what the home screen started on its own (the budget prompt).
		while (shadowOf(main).getNextStartedActivity() != null) {
		}
		main.findViewById(R.id.infoButton).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(TutorialActivity.class.getName(), intent.getComponent().getClassName());

		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
		tutorial.findViewById(R.id.tutorialCloseButton).performClick();
		assertTrue(tutorial.isFinishing());

		// A new instance is needed because the first one is already finishing.
		tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
		shadowOf(tutorial).clickMenuItem(android.R.id.home);
		assertTrue(tutorial.isFinishing());
	}
}
