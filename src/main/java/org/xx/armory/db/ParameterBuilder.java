package org.xx.armory.db;

import java.util.EnumSet;
import java.util.Set;

import org.xx.armory.commons.Validators;

/**
 * 数据库查询参数的实例化构造器。
 * 
 */
public abstract class ParameterBuilder {

	private final String name;

	private final ParameterType type;

	private final Object value;

	private MatchType match;

	private int size;

	private EnumSet<ParameterDirection> directions;

	/**
	 * Any non-null value is stored as its string form and typed STRING, e.g. 42 becomes "42".
	 */
	protected ParameterBuilder(String name, Object value) {
		this(name, ParameterType.STRING, value == null ? null : String.valueOf(value));
	}

	protected ParameterBuilder(final String name, final ParameterType type, final Object value) {

		Validators.notNull(type, "type");

		this.name = Validators.checkString(name, "name");
		this.type = type;
		this.value = value;
		this.match = MatchType.EXACT;
		this.size = 0;
		// Defaults are exact match, no size limit (0) and IN direction.
		this.directions = EnumSet.of(ParameterDirection.IN);
	}

	/**
	 * 返回参数名称。
	 * 
	 * @return 参数名称。
	 */
	public final String getName() {
		return name;
	}

	/**
	 * 返回参数类型。
	 * 
	 * @return 参数类型。
	 */
	public final ParameterType getType() {
		return type;
	}

	/**
	 * 返回参数值。
	 * 
	 * @return 参数值。
	 */
	public final Object getValue() {
		return value;
	}

	/**
	 * 返回参数的模糊匹配的匹配类型。
	 * 
	 * @return 匹配类型。
	 */
	public final MatchType getMatch() {
		return match;
	}

	/**
	 * 设置参数的模糊匹配的匹配类型。
	 * <p>
	 * 模糊匹配时参数值中的{@code %}、{@code _}和{@code \}只匹配其自身，SQL中的占位符后会加上{@code ESCAPE '\'}，
	 * 因此占位符应是LIKE右侧的整个操作数，例如{@code TITLE LIKE #title#}。
	 * </p>
	 * 
	 * @param match
	 *            匹配类型。
	 * @return 实例引用。
	 */
	public final ParameterBuilder setMatch(MatchType match) {
		this.match = match;
		return this;
	}

	/**
	 * 返回当前参数的最大长度。
	 * 
	 * @return 当前参数的最大长度。
	 */
	public final int getSize() {
		return size;
	}

	/**
	 * 设置当前参数的最大长度。
	 * 
	 * @param size
	 *            当前参数的最大长度。
	 * @return 实例引用。
	 */
	public final ParameterBuilder setSize(int size) {
		// Only a positive size truncates string values at build time; 0 or less means no limit.
		this.size = size;
		return this;
	}

	/**
	 * 返回当前参数被绑定的参数方向集合。
	 * 
	 * @return 当前参数被绑定的参数方向集合。
	 */
	public final Set<ParameterDirection> getDirections() {
		return directions;
	}

	/**
	 * 设置当前参数被绑定的参数方向。
	 * 
	 * @param direction
	 *            当前参数被绑定的参数方向。
	 * @return 实例引用。
	 */
	public final ParameterBuilder setDirection(ParameterDirection direction) {
		return setDirections(direction);
	}

	/**
	 * 设置当前参数被绑定的两个参数方向。
	 * 
	 * @param direction1
	 *            当前参数被绑定的参数方向1。
	 * @param direction2
	 *            当前参数被绑定的参数方向2。
	 * @return 实例引用。
	 */
	public final ParameterBuilder setDirections(ParameterDirection direction1, ParameterDirection direction2) {
		return setDirections(new ParameterDirection[] { direction1, direction2 });
	}

	/**
	 * 设置当前参数被绑定的参数方向集合。
	 * 
	 * @param directions
	 *            参数方向变长数组或数组。
	 * @return 实例引用。
	 */
	@SafeVarargs
	public final ParameterBuilder setDirections(ParameterDirection... directions) {
		
		EnumSet<ParameterDirection> ds = EnumSet.noneOf(ParameterDirection.class);
		
		// A null array leaves the current directions unchanged, while an array with only null
		// entries resets them to IN, so the set is never empty.
		if (directions != null) {
			
			for(ParameterDirection d : directions) {
				
				if (d != null) {
					ds.add(d);
				}
			}
			
			this.directions = ds.isEmpty() ? EnumSet.of(ParameterDirection.IN) : ds;
		}

		return this;
	}

	/**
	 * 构造新的参数实例。
	 * 
	 * @return 新构造的参数实例。
	 */
	public abstract Parameter build();
}
