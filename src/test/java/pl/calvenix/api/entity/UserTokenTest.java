/*
 * A token with a 60-second lifetime is valid until Robolectric's clock moves 60 seconds, and an
 * empty token is invalid even with a fresh lifetime.
 */
package pl.calvenix.api.entity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class UserTokenTest {

	@Test
	public void tokenIsValidUntilItsExpiryInstant() {
		UserToken token = new UserToken();
		token.setToken("abc");
		token.setExpireIn(60);
		assertTrue(token.isValid());
		// Moving by exactly 60 seconds already invalidates the token, so the expiry instant itself
		// counts as expired.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
		assertFalse(token.isValid());
		// The lifetime is renewed first, so only the empty token can make the last check fail.
		token.setExpireIn(60);
		token.setToken("");
		assertFalse(token.isValid());
	}
}
