package jp.co.renvolin.powerdollsTPS.actor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test starts in mission 2 at play, pistol main and rifle sub, on the easy difficulty. */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerMission {
	Battle battle;
	PlayerDoll unit;

	@Before
	public void startMission() {
		battle = new Battle(1, 0);
		unit = battle.scene.unit;
	}

	@After
	public void stop() {
		battle.game.close();
	}
}
