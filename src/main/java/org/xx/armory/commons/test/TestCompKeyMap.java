/*
 * Exercises CompKeyMap through the plain Map interface with JUnit. It covers put, get, remove,
 * size and clear, equality between maps filled the same way, a timed bulk insert, and keys with
 * dots in them. The dotted-key test shows that a key such as "b.name" is stored in a nested map
 * under "b", so get on the first segment returns a Map and keySet lists only first segments. Each
 * test builds its own maps, so the tests share no state apart from the logging setup done once
 * before the class.
 */
package org.xx.armory.commons.test;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.BasicConfigurator;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xx.armory.commons.CompKeyMap;

/**
 * <code>CompKeyMap</code> test case.
 */
public final class TestCompKeyMap {

	/**
	 * Gives log4j a basic console configuration once, before any test in the class runs.
	 */
	@BeforeClass
	public static void initOnce() {
		BasicConfigurator.configure();
	}

	@Test
	public void testBasic() {
		// Create some test case data.
		Map<String, Object> v1 = new CompKeyMap();
		Map<String, Object> v2 = new CompKeyMap();
		Map<String, Object> v3 = new CompKeyMap();
		// Empty map.
		Assert.assertTrue(v1.isEmpty());
		Assert.assertEquals(0, v1.size());
		Assert.assertFalse(v1.containsKey("a"));
		Assert.assertNotNull(v1.toString());
		// Put one.
		Assert.assertNull(v1.put("a", 1));
		// put returns the previous value, so overwriting "a" hands back 1 while storing 2, and the
		// size stays 1 because the key is replaced rather than added.
		Assert.assertEquals(1, ((Integer) v1.put("a", 2)).intValue());
		Assert.assertEquals(2, ((Integer) v1.get("a")).intValue());
		Assert.assertEquals(1, v1.size());
		// remove returns the value it took out (2), and the map is empty again afterwards.
		Assert.assertEquals(2, ((Integer) v1.remove("a")).intValue());
		Assert.assertEquals(0, v1.size());
		// Put multiple simple values.
		v2.put("a", 1);
		Assert.assertEquals(1, v2.size());
		v2.put("b", 2);
		Assert.assertEquals(2, v2.size());
		v2.put("c", 3);
		Assert.assertEquals(3, v2.size());
		Assert.assertEquals(1, ((Integer) v2.get("a")).intValue());
		Assert.assertEquals(2, ((Integer) v2.get("b")).intValue());
		Assert.assertEquals(3, ((Integer) v2.get("c")).intValue());
		// Clear.
		v3.put("a", 1);
		v3.put("b", 2);
		v3.put("c", 3);
		v3.clear();
		Assert.assertEquals(0, v3.size());
		// After clear, get on a key that used to be present returns null rather than throwing.
		Assert.assertEquals(null, v3.get("a"));
		Assert.assertEquals(null, v3.get("b"));
		Assert.assertEquals(null, v3.get("c"));
	}

	// Used for load test.
	private static int LOAD_COUNT = 50000;

	/**
	 * Only measures and prints the time taken to insert LOAD_COUNT distinct keys, "a0" through
	 * "a49999"; nothing is asserted, so this test fails only if put throws.
	 */
	@Test
	public void testSpeed() {
		// Record time.
		long t0, t1;
		// Start.
		t0 = System.currentTimeMillis();
		// Test object.
		Map<String, Object> o = new CompKeyMap();
		// Put.
		for (int i = 0; i < LOAD_COUNT; i++)
			o.put("a" + i, i);
		// End.
		t1 = System.currentTimeMillis();
		System.out.println(CompKeyMap.class.getCanonicalName() + " " + (t1 - t0) + "ms");
	}

	@Test
	public void testEquals() {
		// Create some test case data.
		Map<String, Object> v1;
		Map<String, Object> v2;
		// Equals.
		v1 = new CompKeyMap();
		v1.put("a", "one");
		v1.put("b", "two");
		v1.put("c", "three");
		v2 = new CompKeyMap();
		v2.put("a", "one");
		v2.put("b", "two");
		v2.put("c", "three");
		// Two maps with the same keys and equal values compare equal, even though they are
		// separate instances.
		Assert.assertTrue(v1.equals(v2));
		// Replace value.
		v2.put("c", "four");
		Assert.assertFalse(v1.equals(v2));
		// Set null value.
		v1.put("c", null);
		// A key mapped to null differs from the same key mapped to a value, and once both maps
		// hold null for "c" they are equal again, so null values take part in the comparison.
		Assert.assertFalse(v1.equals(v2));
		v2.put("c", null);
		Assert.assertTrue(v1.equals(v2));
		// Key not same.
		v2.put("d", "four");
		// One extra key on one side makes the maps unequal even when every shared key matches.
		Assert.assertFalse(v1.equals(v2));
	}

	@Test
	public void testPutAndGet() {
		String[] s1;
		Map<String, Object> m1;
		Map<String, Object> m2;
		// Create some test case data.
		s1 = new String[]{"o", "z", "d"};
		m1 = new CompKeyMap();
		// Value.
		m1.put("a", 1);
		// Dotted keys are split into segments: "b.items" and "b.name" end up in one nested map
		// under "b", and "d.rc.q.f" builds maps three levels deep.
		m1.put("b.items", s1);
		m1.put("b.name", "ccc");
		m1.put("d.rc.q.f", "ro");
		Assert.assertEquals(1, m1.get("a"));
		Assert.assertArrayEquals(s1, (String[]) m1.get("b.items"));
		Assert.assertEquals("ccc", m1.get("b.name"));
		Assert.assertEquals("ro", m1.get("d.rc.q.f"));
		// Nested maps.
		m2 = new HashMap<>();
		m2.put("name", "ccc");
		m2.put("items", s1);
		// The nested map for "b" equals a HashMap keyed by the remaining segments "name" and
		// "items", so what follows the prefix is stored as a plain key.
		Assert.assertEquals(m2, m1.get("b"));
		Assert.assertTrue(m1.get("d") instanceof Map);
		Assert.assertTrue(((Map<?, ?>) m1.get("d")).get("rc") instanceof Map);
		// Key set.
		Set<String> ss1 = new HashSet<>();
		ss1.add("a");
		ss1.add("b");
		ss1.add("d");
		// keySet holds only first segments, so the four puts give three keys: a, b and d.
		Assert.assertEquals(ss1, m1.keySet());
	}

}
