package org.xx.armory.config.test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.BasicConfigurator;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xx.armory.commons.MapBuilder;
import org.xx.armory.config.BeanLoader;
import org.xx.armory.junit.AssertHelper;

/**
 * Unit test for {@link BeanLoader}.
 */
public class TestBeanLoader {

	/**
	 * The interface is private, but Apple and Pear are public, static and have public no-argument
	 * constructors, because BeanLoader creates them through reflection.
	 */
	private interface Fruit {

		public int getWeight();

	}

	public static final class Apple implements Fruit {

		private String color = "";

		private int weight = 0;

		public Apple() {
		}

		/**
		 * @param color
		 * @param weight
		 */
		public Apple(String color, int weight) {

			this.color = color;
			this.weight = weight;

		}

		/**
		 * @return the color
		 */
		public final String getColor() {
			return this.color;
		}

		/**
		 * @param color the color to set
		 */
		public final void setColor(String color) {
			this.color = color;
		}

		/*
		 * (non-Javadoc)
		 * @see org.xx.armory.config.test.TestBeanLoader.Fruit#getWeight()
		 */
		@Override
		public final int getWeight() {
			return this.weight;
		}

		/**
		 * @param weight the weight to set
		 */
		public final void setWeight(int weight) {
			this.weight = weight;
		}

	}

	public static final class Pear implements Fruit {

		private int rootLength = 0;

		private int weight = 0;

		public Pear() {
		}

		/**
		 * @param rootLength
		 * @param weight
		 */
		public Pear(int rootLength, int weight) {

			this.rootLength = rootLength;
			this.weight = weight;

		}

		/**
		 * @return the root length
		 */
		public final int getRootLength() {
			return this.rootLength;
		}

		/**
		 * @param rootLength the root length to set
		 */
		public final void setRootLength(int rootLength) {
			this.rootLength = rootLength;
		}

		/*
		 * (non-Javadoc)
		 * @see org.xx.armory.config.test.TestBeanLoader.Fruit#getWeight()
		 */
		@Override
		public final int getWeight() {
			return this.weight;
		}

		/**
		 * @param weight the weight to set
		 */
		public final void setWeight(int weight) {
			this.weight = weight;
		}

	}

	@BeforeClass
	public static void setUpOnce() {

		BasicConfigurator.configure();

	}

	/**
	 * Test method for
	 * {@link org.xx.armory.config.BeanLoader#load(java.util.Map, java.lang.Class)}.
	 */
	@Test
	public void testLoad1() {

		// buildHashMap gives no fixed key order, so the result order here comes only from
		// BeanLoader sorting by id.
		Map<String, String> config1 = new MapBuilder<String, String>()//
		        .put("1.class", Apple.class.getName())//
		        .put("1.abc", "") // not exist property
		        .put("2.class", Pear.class.getName())//
		        .put("1.color", "red")//
		        .put("2.weight", "74")//
		        .put("2.rootLength", "3")//
		        .buildHashMap();

		List<Fruit> c1 = new ArrayList<>(BeanLoader.load(config1, Fruit.class));

		Assert.assertNotNull(c1);
		Assert.assertEquals(2L, c1.size());

		// Apple comes first because id 1 sorts before id 2. Its weight stays 0 because no
		// "1.weight" entry is given.
		AssertHelper.assertObjectEquals(Apple.class, new Apple("red", 0), c1.get(0));
		AssertHelper.assertObjectEquals(Pear.class, new Pear(3, 74), c1.get(1));

	}

}
