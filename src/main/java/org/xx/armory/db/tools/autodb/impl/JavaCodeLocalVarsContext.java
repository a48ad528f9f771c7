/*
 * Keeps a method's local variables as an ordered list of name and type, with names unique. pushVar
 * appends a variable and returns its JVM slot. Lookups by name return the slot or type, and throw
 * CodeException for unknown names. A variable's slot is the total size of the variables before it,
 * so long and double take two slots each. The constructor that takes a class internal name places
 * "this" first, at slot 0.
 */
package org.xx.armory.db.tools.autodb.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.objectweb.asm.Type;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.tools.autodb.CodeException;

/**
 * Tracks method locals by name; a variable's JVM local slot follows the slots of the variables
 * before it, where a long or double takes two.
 */
final class JavaCodeLocalVarsContext {

	private static final String THIS_VAR_NAME = "this";

	private final class LocalVar {

		private final String name;

		private final Type type;

		public LocalVar(String name, Type type) {
			Validators.notNull(type, "type");

			// The name passes Validators.checkString and the type must be non-null.
			this.name = Validators.checkString(name, "name");
			this.type = type;
		}

		public String getName() {
			return this.name;
		}

		public Type getType() {
			return this.type;
		}
	}

	private List<LocalVar> vars = new ArrayList<>();

	public JavaCodeLocalVarsContext() {
		super();
	}

	public JavaCodeLocalVarsContext(String classInternalName) {
		this();

		// Seeds the receiver so that it occupies slot 0 and parameters follow it.
		pushVar(THIS_VAR_NAME, Type.getType("L" + classInternalName + ";"));
	}

	/*
	 * Gets.
	 */

	public Type getVarType(String name) {
		int index = findVar(name);
		if (index == -1) {
			throw new CodeException("Variable \"" + name + "\" does not exists.");
		}

		return this.vars.get(index).getType();
	}

	public int getVarIndex(String name) {
		int index = findVar(name);
		if (index == -1) {
			throw new CodeException("Variable \"" + name + "\" does not exists.");
		}

		// Returns the JVM slot, which differs from the list position once a two-slot type comes
		// earlier.
		return slot(index);
	}

	public int size() {
		return this.vars.size();
	}

	public String[] getAllNames(boolean includeThis) {
		return this.vars.stream().map(localVar -> {
				String name = localVar.getName();

				// "this" is mapped to null and dropped by the isNotEmpty filter, which would also
				// drop an empty name.
				if (!includeThis && THIS_VAR_NAME.equals(name)) {
					return null;
				} else {
					return name;
				}
			})
			.filter(StringUtils::isNotEmpty)
			.toArray(String[]::new);
	}

	public Type[] getAllTypes(boolean includeThis) {
		return this.vars.stream().map(localVar -> {
				String name = localVar.getName();

				// "this" is mapped to null here and removed by the nonNull filter.
				if (!includeThis && THIS_VAR_NAME.equals(name)) {
					return null;
				} else {
					return localVar.getType();
				}
			})
			.filter(Objects::nonNull)
			.toArray(Type[]::new);
	}

	/*
	 * Push and pop.
	 */

	public int pushVar(String name, Type type) {
		if (name == null) {
			throw new NullPointerException("name");
		}
		if (type == null) {
			throw new NullPointerException("type");
		}

		// Duplicate names are rejected, so each name maps to exactly one slot.
		int index = findVar(name);
		if (index != -1) {
			throw new CodeException("Variable \"" + name + "\" already exists.");
		}

		if (this.vars.add(new LocalVar(name, type))) {
			// Returns the new variable's slot. After this (size 1) and a long (size 2), the next
			// variable gets slot 3.
			return slot(this.vars.size() - 1);
		}

		return -1;
	}

	public String popVar() {
		// The first variable can never be popped, so a context started with "this" keeps it.
		if (this.vars.size() <= 1) {
			throw new CodeException("No more variables.");
		}

		LocalVar var = this.vars.remove(this.vars.size() - 1);

		return var.getName();
	}

	/*
	 * Internal utilities.
	 */

	/**
	 * Gets the slot of the variable at the given position.
	 */
	private int slot(int index) {
		// Sums getSize() over the variables before the index: 1 for most types, 2 for long and
		// double.
		return this.vars.subList(0, index).stream().mapToInt(localVar -> localVar.getType().getSize()).sum();
	}

	/**
	 * Finds variable by name.
	 *
	 * @param name The variable name.
	 * @return The variable index, or {@code -1} if found nothing.
	 */
	private int findVar(String name) {
		// A null name finds nothing, so getters throw CodeException for it.
		if (name == null) {
			return -1;
		}

		for (int i = 0; i < this.vars.size(); i++) {
			if (name.equals(this.vars.get(i).getName())) {
				return i;
			}
		}

		return -1;
	}
}
