package com.belrevex.magic.view.home;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScratchTest {
	@Rule
	public HomeRig rig = new HomeRig();

	@Test
	public void opens() throws Exception {
		rig.logIn("a@example.com");
		HomepageActivity home = HomeRig.openHome();
		HomeRig.idleUntil(() -> true);
	}
}
