package org.xx.armory.data;

import java.util.Date;

/**
 * <p>
 * Provide methods to read/write data persistently for dictionary.
 * </p>
 * <strong>How to build or load ?</strong><br>
 * <em><strong>Armory default implementation</strong></em><br>
 * No default implementations are built in <em>Armory</em>.<br>
 * <em><strong>build parameters</strong></em><br>
 * <em><strong>thread-safety</strong></em><br>
 * All implementations for this interface must be thread-safe.<br>
 */
public interface DictProvider {

	/**
	 * The max size allowed for a dictionary key.
	 */
	public static final int MAX_KEY_SIZE = 200;

	/**
	 * The max size allowed for a dictionary value.
	 */
	public static final int MAX_VALUE_SIZE = 2000;

	/**
	 * Write a <code>key</code>-<code>value</code> pair of a dictionary data item.
	 * <b>IMPORTANT</b><br>
	 * The operation is basically for <em>dict instance</em>, and should update
	 * the <em>last write time</em> of the dictionary.<br>
	 * Otherwise, the dictionary <em>won't</em> be reloaded.
	 * @param dictId id of dictionary to be written.
	 * @param item data to be written.
	 * @throws NullPointerException  if <code>item</code> is <code>null</code>.
	 * @throws IllegalArgumentException if the length of key/value is out of range.
	 * @see DictItem
	 */
	void put(int dictId, DictItem item);

	/**
	 * Get a string representation of a dictionary by given <code>id</code>.
	 * @param id id of dictionary to be read.
	 * @param key key of the dictionary to be read.
	 * @return CANNOT be <code>null</code>.
	 * @throws NullPointerException if <code>key</code> is <code>null</code>.
	 */
	DictItem get(int id, String key);

	/**
	 * Get all dictionary items of a dictionary by given <code>id</code>.
	 * @param id id of dictionary to be read.
	 * @return <b>NEVER</b> <code>null</code>, an empty array represents there is no entries contained.
	 * @throws RuntimeException if an error occurs when attempting to retrieve the dictionary.
	 */
	DictItem[] getAll(int id);

	/**
	 * <p>
	 * Delete key-value pair from a dictionary.
	 * </p>
	 * <b>IMPORTANT</b><br>
	 * The operation is basically for <em>dictionary instance</em> itself, and should update
	 * the <em>last write time</em> of the dictionary.<br>
	 * Otherwise, the dictionary <em>won't</em> be reloaded.
	 * @param id id of dictionary.
	 * @param key key of the dictionary to be deleted.
	 */
	void delete(int id, String key);

	/**
	 * Get last write time of the dictionary with the given id.<br>
	 * It's used to check whether it necessary to reload the dictionary if it's already loaded.
	 * @param id id of dictionary to be read.
	 * @return <code>null</code> if there is no change for this dictionary.
	 */
	Date getLastWriteTime(int id);

}
