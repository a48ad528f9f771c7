/*
 * Turns the XML source files of the SQL generator into DbModule objects, using the XSD bundled
 * beside this class as the schema. The anonymous element handler drives the builder stack of the
 * base parser. A start tag calls an enter method that pushes a builder. The end tag calls the
 * matching exit method, which pops and builds it, and the result is added to the builder left on
 * top, or to the caller's collection for modules. Statement text is buffered and flushed as static
 * text at each element boundary, and named sql fragments are kept in a handler-wide map for sqlRef
 * to splice in.
 */
package org.xx.armory.db.tools.autodb.impl;

import java.io.InputStream;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.io.IOUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.tools.autodb.CodeException;
import org.xx.armory.db.tools.autodb.DbDynamicText;
import org.xx.armory.db.tools.autodb.DbDynamicTextItem;
import org.xx.armory.db.tools.autodb.DbModule;
import org.xx.armory.db.tools.autodb.DbParameter;
import org.xx.armory.db.tools.autodb.DbParameterMatch;
import org.xx.armory.db.tools.autodb.DbParameterType;
import org.xx.armory.db.tools.autodb.DbStatement;
import org.xx.armory.db.tools.autodb.DbStaticText;
import org.xx.armory.db.tools.autodb.DynamicTextType;
import org.xx.armory.db.tools.autodb.Entity;
import org.xx.armory.db.tools.autodb.Field;
import org.xx.armory.db.tools.autodb.FieldType;
import org.xx.armory.db.tools.autodb.ResultType;
import org.xx.armory.db.tools.autodb.SqlFragment;
import org.xx.armory.logging.LogContext;
import org.xx.armory.objectparser.LineInfo;
import org.xx.armory.objectparser.ParsedObjectBuilder;
import org.xx.armory.objectparser.ParserException;
import org.xx.armory.objectparser.impl.XMLFileParser;
import org.xx.armory.xml.AttributesHelper;

/**
 * 解析器 <code>XMLSourceFileParser</code> 用于解析 SQL 生成器使用的 XML 源代码文件。
 */
public final class XMLSourceFileParser extends XMLFileParser<DbModule> {

	/**
	 * 源代码文件格式定义的 XSD 文件全路径。
	 */
	private static final String XSD_FILE_NAME = "/" + XMLSourceFileParser.class.getPackage()
			.getName().replace('.', '/') + "/statements.xsd";

	/**
	 * 构造解析器 <code>XMLSourceFileParser</code>。
	 * @param logContext 记录上下文对象。
	 */
	public XMLSourceFileParser(LogContext logContext) {
		super(logContext);
	}

	@Override
	protected Schema schema() {
		// The schema is read from the statements.xsd resource in this class's package directory on
		// the classpath; a SAXException while compiling it yields null rather than an error.
		InputStream xsdInputStream = null;
		try {
			xsdInputStream = getClass().getResourceAsStream(XSD_FILE_NAME);
			SchemaFactory schemaFactory = SchemaFactory
					.newInstance("http://www.w3.org/2001/XMLSchema");
			return schemaFactory.newSchema(new StreamSource(xsdInputStream));
		} catch (SAXException saxException) {
			return null;
		} finally {
			// Runs on every path, after the Schema has been compiled from the stream; closeQuietly
			// accepts a null stream and swallows close errors.
			IOUtils.closeQuietly(xsdInputStream);
		}
	}

	@Override
	protected ElementHandler getHandler(final Collection<? super DbModule> modules) {
		return new ElementHandler() {

			// Running indexes for the parts of the current statement: static texts and dynamic
			// texts are numbered separately, both from 0 at each statement tag, so text, dynamic,
			// text gives static 0, dynamic 0, static 1.
			private int staticCount;
			private int dynamicCount;
			// Index of the next condition inside the current dynamic element, reset at each
			// dynamic start tag and advanced when a condition closes.
			private int dynamicItemCount;

			// Fragments by name, ignoring case, so sqlRef name="COLS" finds a fragment declared as
			// "cols". The map is never cleared, so a fragment defined earlier in this handler's
			// input, in any module, can be referenced later, and a second fragment with the same
			// name in any case is rejected.
			private final Map<String, String> sqlFrags = new TreeMap<>(
					String.CASE_INSENSITIVE_ORDER);

			// SAX may hand one run of statement text over in several pieces (it splits at entity
			// references), so the pieces are collected here and become one static text at the
			// next element boundary.
			private StringBuilder pendingText;
			// Line of the first piece in the buffer, so the static text reports where its run of
			// text began.
			private LineInfo pendingLineInfo;

			// Emits the buffered text as one static text with the next static index. It runs
			// before any push or pop, so the builder on top is still the statement that received
			// the text; buffering only starts while a DbStatementBuilder is on top.
			private void flushText() {
				if (pendingText != null) {
					((DbStatementBuilder) XMLSourceFileParser.this.peek()).add(
							enterStaticText(pendingLineInfo, pendingText.toString(), staticCount++));
					// Clearing the buffer keeps the same text from being added twice and lets the
					// next piece start a fresh line record.
					pendingText = null;
				}
			}

			@Override
			public void startElement(LineInfo lineInfo, String name, Attributes attributes) {
				// Flushing first puts the text before this tag into the statement ahead of
				// whatever the tag produces, keeping static and dynamic parts in document order.
				flushText();
				if ("root".equals(name)) {
					// Root element found, do nothing.
				} else if ("include".equals(name)) {
					// The included file is parsed at once, in the middle of this one, and its
					// modules go into the same collection, so they pass through the same duplicate
					// check as modules declared here.
					XMLSourceFileParser.this
							.parse(AttributesHelper.getString(attributes, "src"), modules);
				} else if ("module".equals(name)) {
					enterModule(lineInfo, attributes, "");
				} else if ("entity".equals(name)) {
					enterEntity(lineInfo, attributes);
				} else if ("field".equals(name)) {
					enterField(lineInfo, attributes);
				} else if ("sql".equals(name)) {
					enterSqlFragment(lineInfo, attributes);
				} else if ("statement".equals(name) || "stmt".equals(name)) {
					// Static and dynamic indexes restart for each statement, so they number parts
					// within one statement only.
					staticCount = 0;
					dynamicCount = 0;
					enterStatement(lineInfo, attributes);
				} else if ("sqlRef".equals(name)) {
					String sqlRefName = AttributesHelper.getString(attributes, "name");
					// Lookup finds only a fragment whose end tag has already been seen, because
					// fragments are stored when their sql element closes; a fragment must
					// therefore come before its first use.
					String sqlRefValue = sqlFrags.get(sqlRefName);
					if (sqlRefValue == null) {
						// An unknown fragment name stops parsing with the position of the sqlRef
						// tag.
						throw new ParserException(lineInfo);
					}
					// The fragment value goes through text() like literal text, so inside a
					// statement it joins the pending buffer; because it carries a space on each
					// side, "SELECT" + " a, b " + "FROM" cannot run together.
					text(lineInfo, sqlRefValue);
				} else if ("dynamic".equals(name)) {
					dynamicItemCount = 0;
					// The index passed here is the current dynamicCount; it is advanced only when
					// the dynamic element closes, so enter and exit log the same number.
					enterDynamicText(lineInfo, attributes, dynamicCount);
				} else if ("isNull".equals(name) || "isNotNull".equals(name)
						|| "isEmpty".equals(name) || "isNotEmpty".equals(name)
						|| "isNullOrEmpty".equals(name) || "equals".equals(name)
						|| "notEquals".equals(name) || "in".equals(name) || "notIn".equals(name)) {
					// Conditions are numbered within their dynamic element; the tag name itself
					// becomes the condition type.
					enterDynamicTextItem(lineInfo, name, attributes, dynamicItemCount);
				} else if ("parameter".equals(name)) {
					enterParameter(lineInfo, attributes);
				} else {
					// Any tag not listed fails here, so endElement never sees an unknown name.
					throw new ParserException("Unknown element \"" + name + "\" at " + lineInfo);
				}
			}

			@Override
			public void text(LineInfo lineInfo, String text) {
				// Text goes to whichever builder is on top: fragments and conditions take it
				// directly, statements buffer it. Text under any other builder, such as a module,
				// field, parameter, or a dynamic element outside its conditions, is dropped.
				ParsedObjectBuilder<?> object = XMLSourceFileParser.this.peek();
				if (object instanceof SqlFragmentBuilder) {
					((SqlFragmentBuilder) object).addText(text);
				} else if (object instanceof DbStatementBuilder) {
					if (pendingText == null) {
						pendingText = new StringBuilder();
						// Only the first piece sets the line, since later pieces continue the same
						// run.
						pendingLineInfo = lineInfo;
					}
					pendingText.append(text);
				} else if (object instanceof DbDynamicTextItemBuilder) {
					((DbDynamicTextItemBuilder) object).addText(text);
				}
			}

			@Override
			public void endElement(LineInfo lineInfo, String name) {
				// Flushing before the pop below lets a statement's trailing text reach it before
				// exitStatement builds it; at other end tags it closes the run so text on either
				// side of an element stays separate.
				flushText();
				if ("root".equals(name) || "include".equals(name)) {
					// Root or include element, do nothing.
				} else if ("module".equals(name)) {
					DbModule module = exitModule();
					// The duplicate test uses the collection's contains, so what counts as the
					// same module is decided by DbModule equality.
					if (module != null) {
						// Check existence here.
						if (modules.contains(module)) {
							throw new CodeException("Module already exists", module.getLineInfo());
						}
						modules.add(module);
					}
				} else if ("entity".equals(name)) {
					Entity entity = exitEntity();
					if (entity != null) {
						// Check existence here.
						if (((DbModuleBuilder) XMLSourceFileParser.this.peek()).contains(entity)) {
							throw new CodeException("Entity already exists", entity.getLineInfo());
						}
						((DbModuleBuilder) XMLSourceFileParser.this.peek()).add(entity);
					}
				} else if ("field".equals(name)) {
					Field field = exitField();
					if (field != null) {
						// Check existence here.
						if (((EntityBuilder) XMLSourceFileParser.this.peek()).contains(field)) {
							throw new CodeException("Field already exists", field.getLineInfo());
						}
						((EntityBuilder) XMLSourceFileParser.this.peek()).add(field);
					}
				} else if ("sql".equals(name)) {
					SqlFragment sql = exitSqlFragment();
					if (sql != null) {
						// Check existence here.
						if (sqlFrags.containsKey(sql.getName())) {
							throw new CodeException("Sql already exists", sql.getLineInfo());
						}
						sqlFrags.put(sql.getName(), sql.getValue());
					}
				} else if ("statement".equals(name) || "stmt".equals(name)) {
					DbStatement statement = exitStatement();
					if (statement != null) {
						// Check existence here.
						if (((DbModuleBuilder) XMLSourceFileParser.this.peek())
								.contains(statement)) {
							throw new CodeException("Statement already exists",
									statement.getLineInfo());
						}
						((DbModuleBuilder) XMLSourceFileParser.this.peek()).add(statement);
					}
				} else if ("dynamic".equals(name)) {
					// Post-increment: the closing element reuses the index it was opened with, and
					// the next dynamic element gets the following one.
					DbDynamicText dtext = exitDynamicText(dynamicCount++);
					if (dtext != null) {
						((DbStatementBuilder) XMLSourceFileParser.this.peek()).add(dtext);
					}
				} else if ("isNull".equals(name) || "isNotNull".equals(name)
						|| "isEmpty".equals(name) || "isNotEmpty".equals(name)
						|| "isNullOrEmpty".equals(name) || "equals".equals(name)
						|| "notEquals".equals(name) || "in".equals(name) || "notIn".equals(name)) {
					// Same post-increment for conditions; the finished condition joins the dynamic
					// builder now back on top.
					DbDynamicTextItem item = exitDynamicTextItem(dynamicItemCount++);
					if (item != null) {
						((DbDynamicTextBuilder) XMLSourceFileParser.this.peek()).add(item);
					}
				} else if ("parameter".equals(name)) {
					DbParameter parameter = exitParameter();
					if (parameter != null) {
						// Check existence here.
						if (((DbStatementBuilder) XMLSourceFileParser.this.peek())
								.contains(parameter)) {
							throw new CodeException("Parameter already exists",
									parameter.getLineInfo());
						}
						((DbStatementBuilder) XMLSourceFileParser.this.peek()).add(parameter);
					}
				}
			}
		};
	}

	/**
	 * 进入模块对象。
	 * @param lineInfo   模块行信息。
	 * @param attributes 模块属性集合。
	 * @param pkgPrefix  模块包前缀。
	 */
	private void enterModule(LineInfo lineInfo, Attributes attributes, String pkgPrefix) {
		// Get module's name from XML attributes.
		DbModuleBuilder builder = new DbModuleBuilder();
		String name = AttributesHelper.getString(attributes, "name");
		// Every enter method pushes its builder and indents the log, and its exit partner pops,
		// builds and unindents, so stack and log depth follow the element nesting.
		push(builder.setName(name).setPackage(AttributesHelper.getString(attributes, "package"))
				.setDescription(AttributesHelper.getString(attributes, "description"))
				.setLineInfo(lineInfo));

		getLogContext().verbose("Parsing module \"%s\"...", name);
		getLogContext().indent();
	}

	/**
	 * 退出模块对象。
	 * @return 模块对象。
	 */
	private DbModule exitModule() {
		// The cast holds because the module builder is the one pushed by the still-open module
		// element; enter and exit calls are paired by start and end tags.
		DbModule module = ((DbModuleBuilder) pop()).build();
		getLogContext().unindent();
		getLogContext().verbose("Parsed module \"%s\".", module.getName());
		return module;
	}

	/**
	 * 进入实体对象。
	 * @param lineInfo   实体行信息。
	 * @param attributes 实体属性集合。
	 */
	private void enterEntity(LineInfo lineInfo, Attributes attributes) {
		// Get entity's name from XML attributes.
		EntityBuilder builder = new EntityBuilder();
		String name = AttributesHelper.getString(attributes, "name");
		push(builder.setName(name).setLineInfo(lineInfo));

		getLogContext().verbose("Parsing entity \"%s\"...", name);
		getLogContext().indent();
	}

	/**
	 * 退出实体对象。
	 * @return 实体对象。
	 */
	private Entity exitEntity() {
		Entity entity = ((EntityBuilder) pop()).build();
		getLogContext().unindent();
		getLogContext().verbose("Parsed entity \"%s\".", entity.getName());
		return entity;
	}

	/**
	 * 进入字段对象。
	 * @param lineInfo   字段行信息。
	 * @param attributes 字段属性集合。
	 */
	private void enterField(LineInfo lineInfo, Attributes attributes) {
		// Get field's name from XML attributes.
		FieldBuilder builder = new FieldBuilder();
		String name = AttributesHelper.getString(attributes, "name");
		push(builder.setName(name).setType(getFieldType(attributes, "type"))
				.setKey(AttributesHelper.getBoolean(attributes, "key"))
				.setDescription(AttributesHelper.getString(attributes, "description"))
				.setDefaultValue(AttributesHelper.getString(attributes, "defaultValue"))
				.setLineInfo(lineInfo));

		getLogContext().verbose("Parsing field \"%s\"...", name);
		getLogContext().indent();
	}

	/**
	 * 退出字段对象。
	 * @return 当前字段对象。
	 */
	private Field exitField() {
		Field field = ((FieldBuilder) pop()).build();
		getLogContext().unindent();
		getLogContext().verbose("Parsed field \"%s\".", field.getName());
		return field;
	}

	/**
	 * 进入 SQL 片段对象。
	 * @param lineInfo   SQL 片段行信息。
	 * @param attributes SQL 片段属性集合。
	 */
	private void enterSqlFragment(LineInfo lineInfo, Attributes attributes) {
		// Get sql fragment's name from XML attributes.
		SqlFragmentBuilder builder = new SqlFragmentBuilder();
		String name = AttributesHelper.getString(attributes, "name");
		push(builder.setName(name).setLineInfo(lineInfo));

		getLogContext().verbose("Parsing sql fragment \"%s\"...", name);
		getLogContext().indent();
	}

	/**
	 * 退出 SQL 片段对象。
	 * @return 当前 SQL 片段对象。
	 */
	private SqlFragment exitSqlFragment() {
		SqlFragment fragment = ((SqlFragmentBuilder) pop()).build();
		getLogContext().unindent();
		getLogContext().verbose("Parsed sql fragment \"%s\".", fragment.getName());
		return fragment;
	}

	/**
	 * 进入语句对象。
	 * @param lineInfo   语句行信息。
	 * @param attributes 语句属性集合。
	 */
	private void enterStatement(LineInfo lineInfo, Attributes attributes) {
		DbStatementBuilder builder = new DbStatementBuilder();
		String name = AttributesHelper.getString(attributes, "name");
		// Boolean objects let a missing attribute be told apart from false and replaced by a
		// default below.
		Boolean allowPaging = AttributesHelper.getBoolean(attributes, "allowPaging");
		Boolean readonly = AttributesHelper.getBoolean(attributes, "readonly");
		// The resultType attribute is expected to be present, since its value is trimmed without a
		// null check.
		ResultType resultType = getResultType(attributes, "resultType");
		// Defaults follow the result type: paging is allowed only for ENTITIES, and a statement is
		// read-only unless it returns UPDATED_COUNT. For example resultType="entity" with neither
		// attribute gives allowPaging false and readonly true, while "uc" gives both false.
		push(builder.setName(name)
				.setAllowPaging(allowPaging != null
						? allowPaging
						: resultType == ResultType.ENTITIES)
				.setReadonly(readonly != null
						? readonly
						: resultType != ResultType.UPDATED_COUNT)
				.setResultType(resultType)
				.setEntityName(AttributesHelper.getString(attributes, "entityName"))
				.setAutoKey(AttributesHelper.getString(attributes, "autoKey"))
				.setDescription(AttributesHelper.getString(attributes, "description"))
				.setLineInfo(lineInfo));

		getLogContext().verbose("Parsing statement \"%s\"...", name);
		getLogContext().indent();
	}

	/**
	 * 退出语句对象。
	 * @return 当前语句对象。
	 */
	private DbStatement exitStatement() {
		DbStatement statement = ((DbStatementBuilder) pop()).build();
		getLogContext().unindent();
		getLogContext().verbose("Parsed statement \"%s\".", statement.getName());
		return statement;
	}

	/**
	 * 进入 SQL 静态文本对象。
	 * @param lineInfo 静态文本行信息。
	 * @param txt      文本内容。
	 * @param index    文本顺序。
	 * @return 静态文本对象。
	 */
	private DbStaticText enterStaticText(LineInfo lineInfo, String txt, int index) {
		DbStaticTextBuilder builder = new DbStaticTextBuilder();
		// Static text is trimmed at both ends and null becomes empty, so "  SELECT * " is stored
		// as "SELECT *". It is built at once, not pushed, so the stack and log indent are left
		// unchanged.
		builder.setIndex(index).setText(txt == null ? "" : txt.trim()).setLineInfo(lineInfo);

		getLogContext().verbose("Parsed static text (%d)...", index);
		return builder.build();
	}

	/**
	 * 进入 SQL 动态文本对象。
	 * @param lineInfo   动态文本行信息。
	 * @param attributes 动态文本属性集合。
	 * @param index      SQL 动态文本序号。
	 */
	private void enterDynamicText(LineInfo lineInfo, Attributes attributes, int index) {
		DbDynamicTextBuilder builder = new DbDynamicTextBuilder();
		push(builder.setIndex(index).setPrepend(AttributesHelper.getString(attributes, "prepend"))
				.setAppend(AttributesHelper.getString(attributes, "append"))
				.setJoint(AttributesHelper.getString(attributes, "joint")));

		getLogContext().verbose("Parsing dynamic text (%d)...", index);
		getLogContext().indent();
	}

	/**
	 * 退出 SQL 动态文本对象。
	 * @param index SQL 动态文本序号。
	 * @return 当前 SQL 动态文本对象。
	 */
	private DbDynamicText exitDynamicText(int index) {
		DbDynamicText dynamicText = ((DbDynamicTextBuilder) pop()).build();
		getLogContext().unindent();
		getLogContext().verbose("Parsed dynamic text (%d).", index);
		return dynamicText;
	}

	/**
	 * 进入动态文本条件对象。
	 * @param lineInfo 当前 XML 信息。
	 * @param tagName  标签名称。
	 * @param index    动态文本条件序号。
	 * @param attrs    XML 属性信息。
	 */
	private void enterDynamicTextItem(
			LineInfo lineInfo, String tagName, Attributes attrs, int index) {
		DbDynamicTextItemBuilder builder = new DbDynamicTextItemBuilder();
		// The condition type comes from the tag name, while the parameter to test and the
		// comparison value come from attributes.
		push(builder.setParameterName(AttributesHelper.getString(attrs, "parameter"))
				.setDynamicType(getDynamicTextType(tagName))
				.setValue(AttributesHelper.getString(attrs, "value")).setLineInfo(lineInfo));

		getLogContext().verbose("Parsing dynamic text item (%d)...", index);
		getLogContext().indent();
	}

	/**
	 * 退出动态文本条件对象。
	 * @param index 动态文本条件序号。
	 * @return 当前动态文本条件对象。
	 */
	private DbDynamicTextItem exitDynamicTextItem(int index) {
		DbDynamicTextItem item = ((DbDynamicTextItemBuilder) pop()).build();
		getLogContext().unindent();
		getLogContext().verbose("Parsed dynamic text item (%d).", index);
		return item;
	}

	/**
	 * 进入参数对象。
	 * @param lineInfo   当前 XML 信息。
	 * @param attributes XML 属性。
	 */
	private void enterParameter(LineInfo lineInfo, Attributes attributes) {
		// Get parameter's name from XML attributes.
		DbParameterBuilder builder = new DbParameterBuilder();
		String name = AttributesHelper.getString(attributes, "name");
		push(builder.setName(name).setType(getParameterType(attributes, "type"))
				.setMatch(getMatchType(attributes, "match"))
				.setSize(AttributesHelper.getInteger(attributes, "size")).setLineInfo(lineInfo));

		getLogContext().verbose("Parsing parameter \"%s\"...", name);
		getLogContext().indent();
	}

	/**
	 * 退出参数对象。
	 * @return 当前参数对象。
	 */
	private DbParameter exitParameter() {
		DbParameter parameter = ((DbParameterBuilder) pop()).build();
		getLogContext().unindent();
		getLogContext().verbose("Parsed parameter \"%s\".", parameter.getName());
		return parameter;
	}

	/**
	 * 从 XML 字符串获取字段类型定义。
	 * @param attributes XML 元素属性集合。
	 * @param name       属性名称。
	 * @return 字段类型定义。
	 */
	private static FieldType getFieldType(Attributes attributes, String name) {
		Validators.notNull(attributes, "attributes");

		// Names are trimmed and lowercased before matching, so " Int " and "INTEGER" both give
		// INTEGER; the attribute must be present. "auto" yields null rather than a FieldType.
		String typeName = attributes.getValue(name).trim().toLowerCase();
		if ("auto".equals(typeName)) {
			return null;
		} else if ("string".equals(typeName)) {
			return FieldType.STRING;
		} else if ("int".equals(typeName) || "integer".equals(typeName)) {
			return FieldType.INTEGER;
		} else if ("decimal".equals(typeName)) {
			return FieldType.DECIMAL;
		} else if ("money".equals(typeName) || "currency".equals(typeName)) {
			return FieldType.MONEY;
		} else if ("double".equals(typeName) || "real".equals(typeName)) {
			return FieldType.DOUBLE;
		} else if ("datetime".equals(typeName)) {
			return FieldType.DATETIME;
		} else if ("bit".equals(typeName) || "bool".equals(typeName)
				|| "boolean".equals(typeName)) {
			return FieldType.BOOLEAN;
		} else if ("binary".equals(typeName)) {
			return FieldType.BINARY;
		} else {
			Validators.invalidate(attributes, "attributes");
			return null;
		}
	}

	/**
	 * 获取参数结果类型。
	 * @param attributes XML 元素属性集合。
	 * @param name       属性名称。
	 * @return 参数结果类型。
	 */
	private static ResultType getResultType(Attributes attributes, String name) {
		Validators.notNull(attributes, "attributes");

		// Matching is case-insensitive after trimming; "auto" and "uc" both give UPDATED_COUNT,
		// and the list- names map to the LIST_ types, so "list-currency" gives LIST_DECIMAL.
		String typeName = attributes.getValue(name).trim().toLowerCase();
		if ("auto".equals(typeName)) {
			return ResultType.UPDATED_COUNT;
		} else if ("entities".equals(typeName)) {
			return ResultType.ENTITIES;
		} else if ("entity".equals(typeName)) {
			return ResultType.ENTITY;
		} else if ("string".equals(typeName)) {
			return ResultType.STRING;
		} else if ("int".equals(typeName) || "integer".equals(typeName)) {
			return ResultType.INTEGER;
		} else if ("money".equals(typeName) || "currency".equals(typeName)
				|| "decimal".equals(typeName)) {
			return ResultType.DECIMAL;
		} else if ("datetime".equals(typeName) || "date".equals(typeName)) {
			return ResultType.DATETIME;
		} else if ("double".equals(typeName)) {
			return ResultType.DOUBLE;
		} else if ("bit".equals(typeName) || "bool".equals(typeName)
				|| "boolean".equals(typeName)) {
			return ResultType.BOOLEAN;
		} else if ("binary".equals(typeName)) {
			return ResultType.BINARY;
		} else if ("array".equals(typeName)) {
			return ResultType.ARRAY;
		} else if ("list-string".equals(typeName)) {
			return ResultType.LIST_STRING;
		} else if ("list-int".equals(typeName) || "list-integer".equals(typeName)) {
			return ResultType.LIST_INTEGER;
		} else if ("list-money".equals(typeName) || "list-currency".equals(typeName)
				|| "list-decimal".equals(typeName)) {
			return ResultType.LIST_DECIMAL;
		} else if ("list-datetime".equals(typeName) || "list-date".equals(typeName)) {
			return ResultType.LIST_DATETIME;
		} else if ("list-double".equals(typeName)) {
			return ResultType.LIST_DOUBLE;
		} else if ("list-bit".equals(typeName) || "list-bool".equals(typeName)
				|| "list-boolean".equals(typeName)) {
			return ResultType.LIST_BOOLEAN;
		} else if ("list-binary".equals(typeName)) {
			return ResultType.LIST_BINARY;
		} else if ("list-array".equals(typeName)) {
			return ResultType.LIST_ARRAY;
		} else if ("uc".equals(typeName) || "updated-count".equals(typeName)) {
			return ResultType.UPDATED_COUNT;
		} else {
			Validators.invalidate(attributes, "attributes");
			return null;
		}
	}

	/**
	 * 获取匹配类型定义。
	 * @param attributes XML 元素属性集合。
	 * @param name       属性名称。
	 * @return 匹配类型定义。
	 */
	private static DbParameterMatch getMatchType(Attributes attributes, String name) {
		Validators.notNull(attributes, "attributes");

		// Matching ignores case and surrounding blanks, so " Starts-With " gives STARTS_WITH.
		// Unlike the type lookups, any other value falls back to EXACT instead of being rejected.
		String matchName = attributes.getValue(name).trim().toLowerCase();
		if ("exact".equals(matchName)) {
			return DbParameterMatch.EXACT;
		} else if ("starts-with".equals(matchName)) {
			return DbParameterMatch.STARTS_WITH;
		} else if ("ends-with".equals(matchName)) {
			return DbParameterMatch.ENDS_WITH;
		} else if ("contains".equals(matchName)) {
			return DbParameterMatch.CONTAINS;
		} else {
			return DbParameterMatch.EXACT;
		}
	}

	/**
	 * 从标签的 XML 信息获取动态片段类型。
	 * @param tagName 标签名。
	 * @return 动态文本类型。
	 */
	private static DynamicTextType getDynamicTextType(String tagName) {
		// Tag names are compared with case, exactly as in the startElement dispatch, so each
		// condition tag accepted there has a type here.
		if ("isNull".equals(tagName)) {
			return DynamicTextType.IS_NULL;
		} else if ("isNotNull".equals(tagName)) {
			return DynamicTextType.IS_NOT_NULL;
		} else if ("isEmpty".equals(tagName)) {
			return DynamicTextType.IS_EMPTY;
		} else if ("isNotEmpty".equals(tagName)) {
			return DynamicTextType.IS_NOT_EMPTY;
		} else if ("isNullOrEmpty".equals(tagName)) {
			return DynamicTextType.IS_NULL_OR_EMPTY;
		} else if ("equals".equals(tagName)) {
			return DynamicTextType.EQUALS;
		} else if ("notEquals".equals(tagName)) {
			return DynamicTextType.NOT_EQUALS;
		} else if ("in".equals(tagName)) {
			return DynamicTextType.IN;
		} else if ("notIn".equals(tagName)) {
			return DynamicTextType.NOT_IN;
		} else {
			Validators.invalidate(tagName, "s");
			return null;
		}
	}

	/**
	 * 从 XML 字符串获取参数类型定义。
	 * @param attributes XML 元素属性集合。
	 * @param name       属性名称。
	 * @return 参数类型定义。
	 */
	private static DbParameterType getParameterType(Attributes attributes, String name) {
		Validators.notNull(attributes, "attributes");

		// Trimmed and lowercased like the field types, but here "date" is accepted for DATETIME
		// and the start- and end- names select the period types, so "end-month" gives END_MONTH.
		String typeName = attributes.getValue(name).trim().toLowerCase();
		if ("string".equals(typeName)) {
			return DbParameterType.STRING;
		} else if ("int".equals(typeName) || "integer".equals(typeName)) {
			return DbParameterType.INTEGER;
		} else if ("decimal".equals(typeName) || "money".equals(typeName)
				|| "currency".equals(typeName)) {
			return DbParameterType.DECIMAL;
		} else if ("double".equals(typeName) || "real".equals(typeName)) {
			return DbParameterType.DOUBLE;
		} else if ("datetime".equals(typeName) || "date".equals(typeName)) {
			return DbParameterType.DATETIME;
		} else if ("start-year".equals(typeName)) {
			return DbParameterType.START_YEAR;
		} else if ("start-month".equals(typeName)) {
			return DbParameterType.START_MONTH;
		} else if ("start-date".equals(typeName)) {
			return DbParameterType.START_DATE;
		} else if ("end-year".equals(typeName)) {
			return DbParameterType.END_YEAR;
		} else if ("end-month".equals(typeName)) {
			return DbParameterType.END_MONTH;
		} else if ("end-date".equals(typeName)) {
			return DbParameterType.END_DATE;
		} else if ("bit".equals(typeName) || "bool".equals(typeName)
				|| "boolean".equals(typeName)) {
			return DbParameterType.BOOLEAN;
		} else if ("binary".equals(typeName)) {
			return DbParameterType.BINARY;
		} else {
			Validators.invalidate(attributes, "attributes");
			return null;
		}
	}
}
