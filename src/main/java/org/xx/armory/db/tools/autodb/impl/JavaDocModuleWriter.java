/*
 * Renders the documentation source for a module's DAO class as UTF-8 bytes, writing the header,
 * class description and footer in that order through the base writer.
 */
package org.xx.armory.db.tools.autodb.impl;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.xx.armory.db.tools.autodb.DbModule;

/**
 * Java 模块类源码文件文档生成器。
 */
public final class JavaDocModuleWriter extends JavaDocClassWriter {

	/**
	 * 构造 Java 模块类源码文件文档生成器。
	 * @param packageName 包名。
	 * @param module      模块。
	 */
	public JavaDocModuleWriter(String packageName, final DbModule module) {
		// The class name is the module name plus "_dao", passed through toPascalName.
		super(packageName, toPascalName(module.getName() + "_dao"), module.getDescription());
	}

	@Override
	public byte[] render() {
		StringWriter sw = new StringWriter();
		try (PrintWriter out = new PrintWriter(sw)) {
			writeHeader(out);
			writeClassDescription(out);
			writeFooter(out);
		}
		return sw.toString().getBytes(StandardCharsets.UTF_8);
	}
}
