/*
 * Tests FieldRegion against one right-triangle floor encoded in memory. collide either leaves a
 * velocity alone or clips or slides it at a wall, and resolveSphere pushes a sphere out past a
 * wall's edge. Each test gets the floor fresh from loadFloor, which sets up GameField's scratch
 * vectors before anything runs.
 */
package jp.co.renvolin.powerdollsTPS.actor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedList;

import org.junit.Before;
import org.junit.Test;

import jp.co.renvolin.powerdollsTPS.render.Vector3;
import jp.co.renvolin.powerdollsTPS.sound.ByteReader;
import jp.co.renvolin.powerdollsTPS.sound.ByteWriter;

public class FieldRegionTest {
	private final FieldRegion floor = new FieldRegion();

	/** A floor triangle (0,0,0), (0,0,10), (10,0,0), stored at ten times scale, every edge a wall. */
	@Before
	public void loadFloor() {
		GameField.initScratchVectors();
		final ByteWriter writer = new ByteWriter((byte)0);
		writer.writeInt(0);
		writer.writeInt(0);
		// Nine floats, three vertices of x, y, z, each written as its raw int bits; the three -1
		// ints that follow are one per edge.
		final float[] vertices = {0, 0, 0, 0, 0, 100, 100, 0, 0};
		for (float v : vertices) {
			writer.writeInt(Float.floatToIntBits(v));
		}
		for (int i = 0; i < 3; i++) {
			writer.writeInt(-1);
		}
		floor.load(new ByteReader(writer.getData()), 0);
	}

	@Test
	public void moveAcrossWallEdgeIsStoppedAndMoveInsideIsNot() {
		final Vector3 velocity = new Vector3(1, 0, 1);
		// A move from (1,0,1) by (1,0,1) ends at (2,0,2), still inside, so collide returns -1 and
		// leaves the velocity as it was.
		assertEquals(-1, floor.collide(new Vector3(1, 0, 1), velocity, 0, 0, -1));
		assertEquals(1, velocity.x, 0);
		assertEquals(1, velocity.z, 0);

		final Vector3 across = new Vector3(-2, 0.5f, 0);
		// From x 1, a step of -2 would end at x -1, beyond the x = 0 edge: x is zeroed while y
		// keeps its 0.5.
		assertEquals(-2, floor.collide(new Vector3(1, 0, 1), across, 0, 0, -1));
		assertEquals(0, across.x, 0);
		assertEquals(0.5f, across.y, 0);
	}

	@Test
	public void moveAcrossWallSlidesAlongIt() {
		final Vector3 velocity = new Vector3(-3, 0, 4);
		// With the fourth argument 1, (-3,0,4) would cross x = 0, so only its x part is dropped
		// and the move slides along the wall by z 4.
		assertEquals(-3, floor.collide(new Vector3(1, 0, 1), velocity, 1, 0, -1));
		assertEquals(0, velocity.x, 1e-5);
		assertEquals(4, velocity.z, 1e-5);
	}

	@Test
	public void sphereNearWallIsPushedBackByItsRadius() {
		final Vector3 position = new Vector3(0.3f, 0, 5);
		assertTrue(floor.resolveSphere(position, 0.5f, new LinkedList(), new LinkedList(), new FieldRegion[] {floor}));
		// x 0.3 is within the 0.5 radius of the x = 0 wall, so x is pushed to the radius plus
		// 0.01, which is 0.51.
		assertEquals(0.51f, position.x, 1e-5);
		assertEquals(5, position.z, 1e-5);

		final Vector3 middle = new Vector3(3, 0, 3);
		// (3,0,3) is 3 from each leg and about 2.83 from the hypotenuse x + z = 10, all beyond
		// 0.5, so it stays put and false is returned.
		assertFalse(floor.resolveSphere(middle, 0.5f, new LinkedList(), new LinkedList(), new FieldRegion[] {floor}));
		assertEquals(3, middle.x, 0);
	}
}
