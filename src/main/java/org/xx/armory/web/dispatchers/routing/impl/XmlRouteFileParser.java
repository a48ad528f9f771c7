/*
 * Reads a routes XML document into Route objects and adds them to the caller's collection. The
 * document is checked against an XSD kept on the classpath next to this class. The handler keeps
 * the current module prefix and the kind of parameter block being read. A route start tag pushes a
 * RouteBuilder, and each param end tag adds a default or restriction to the builder on top of the
 * stack. A route end tag pops that builder, builds the Route and appends it.
 */
package org.xx.armory.web.dispatchers.routing.impl;

import java.io.InputStream;
import java.util.Collection;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.io.IOUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xx.armory.http.HttpMethod;
import org.xx.armory.logging.LogContext;
import org.xx.armory.objectparser.LineInfo;
import org.xx.armory.objectparser.ParserException;
import org.xx.armory.objectparser.impl.XMLFileParser;
import org.xx.armory.web.dispatchers.routing.Route;
import org.xx.armory.xml.AttributesHelper;

public final class XmlRouteFileParser
	extends XMLFileParser<Route>
{
	/**
	 * Resolves to an absolute classpath path in this package, e.g.
	 * "/org/xx/armory/web/dispatchers/routing/impl/routes.xsd".
	 */
	private static final String XSD_FILE_NAME=
		'/'+XmlRouteFileParser.class.getPackage().getName().replace('.','/')+"/routes.xsd";

	public XmlRouteFileParser(final LogContext logContext) {
		super(logContext);
	}

	@Override
	protected Schema schema() {
		// Declared outside the try so the finally block can close the stream whether the schema
		// loads or not.
		InputStream xsd = null;
		try {
			xsd = getClass().getResourceAsStream(XSD_FILE_NAME);

			final SchemaFactory schemaFactory=SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			return (schemaFactory.newSchema(new StreamSource(xsd)));
		} catch (SAXException e) {
			// On a schema error the stack trace is printed and the method falls through to return
			// null.
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(xsd);
		}
		return null;
	}

	@Override
	protected ElementHandler getHandler(final Collection<? super Route> routes) {
		return new ElementHandler() {
            private static final int DEFAULTS_PARAM = 1;
            private static final int RESTRICTIONS_PARAM = 2;
            // Prefix of the enclosing module, empty outside any module. It is put in front of
            // route patterns and relative templates.
            private String prefix="";
			// 0 means outside defaults and restrictions, so a param ending there is ignored.
			private int paramType=0;
			// The name and value of the open param are kept until its end tag, where they are
			// handed to the builder.
			private String paramName="";
			private String paramValue="";

			@Override
			public void startElement(final LineInfo lineInfo, final String localName,
				final Attributes attributes)
			{
                if ("root".equals(localName))
                {
				} else if ("module".equals(localName)) {
					// Replaces the prefix instead of appending to it, so a module inside a module
					// uses only the inner prefix.
					prefix=AttributesHelper.getString(attributes, "prefix");
					getLogContext().verbose("--- BEGIN PREFIX [" + prefix + "] ---");
				} else if ("route".equals(localName)) {
					enterRoute(lineInfo, attributes, prefix);
                } else if ("defaults".equals(localName)) {
                    paramType = DEFAULTS_PARAM;
                } else if ("restrictions".equals(localName)) {
                    paramType = RESTRICTIONS_PARAM;
                } else if ("param".equals(localName)) {
                    paramName = AttributesHelper.getString(attributes, "name");
                    paramValue = AttributesHelper.getString(attributes, "value");
				} else {
					// Any element not named in this chain stops parsing with the line where it was
					// found.
					throw (new ParserException("Unknown element \""+localName+"\" at "+lineInfo));
                }
			}

			@Override
			public void text(final LineInfo lineInfo, final String text) {
			}

			@Override
			public void endElement(final LineInfo lineInfo, final String localName) {
                if ("root".equals(localName)) {
				} else if ("module".equals(localName)) {
					final String oldPrefix=prefix;
                    // Resets to empty at any module end, so routes after a module get no prefix.
                    prefix = "";
					getLogContext().verbose("---- END PREFIX ["+oldPrefix+"] ----");
				} else if ("route".equals(localName)) {
					// Routes are appended in the order their end tags are read.
					routes.add(exitRoute());
                } else if ("defaults".equals(localName)) {
                    paramType = 0;
                } else if ("restrictions".equals(localName)) {
                    paramType = 0;
                } else if ("param".equals(localName)) {
                    // paramType, set by the enclosing defaults or restrictions element, picks
                    // which map of the current route's builder gets the pair.
                    if (paramType == DEFAULTS_PARAM) {
                        ((RouteBuilder) peek()).addDefault(paramName, paramValue);
                    } else if (paramType == RESTRICTIONS_PARAM) {
                        ((RouteBuilder) peek()).addRestriction(paramName, paramValue);
                    }
                }
			}
		};
	}

    private void enterRoute(final LineInfo lineInfo, final Attributes attributes,
                            final String prefix)
	{
		final RouteBuilder builder=new RouteBuilder();
		// The pattern is joined to the prefix with no separator, e.g. prefix "/b1" and "/c1" give
		// "/b1/c1".
		final String pattern = AttributesHelper.getString(attributes, "pattern");
		final String template = AttributesHelper.getString(attributes, "template");
		// A template starting with "/" is kept absolute; otherwise it gets prefix + "/", e.g.
		// "/b1" and "c" give "/b1/c", outside a module "c" gives "/c"; an empty template stays empty.
		builder
			.setPattern(prefix.isEmpty() ? pattern : prefix + pattern)
			.setModuleClassName(AttributesHelper.getString(attributes, "class"))
			.setModuleMethodName(AttributesHelper.getString(attributes, "method"))
			.setHttpMethod(this.getHttpMethod(attributes, "verb"))
			.setTemplate(
				template.isEmpty() || template.startsWith("/") ? template : (prefix + "/" + template))
			.setPermissions(
				AttributesHelper.getString(attributes, "perms"))
			.setLineInfo(lineInfo);
		// Pushed so that param end tags reach it through peek and exitRoute can pop it.
		push(builder);

		// 记录 log
		getLogContext().verbose("Parsing route \"%s\"...", pattern);
		// The indent is undone in exitRoute, so every route start needs its matching end.
		getLogContext().indent();
	}

	private Route exitRoute() {
        final Route route = ((RouteBuilder) pop()).build();

		// 记录日志
		getLogContext().unindent();
        // Logs the prefixed pattern of the built route, while enterRoute logged the raw attribute.
        getLogContext().verbose("Parsed route \"%s\".", route.getPattern());
        return route;
	}

    /**
     * Compares without regard to case, so "post" gives POST. Any value other than the four verbs
     * gives UNKNOWN.
     */
    private HttpMethod getHttpMethod(final Attributes attributes, final String key) {
        final String value = AttributesHelper.getString(attributes, key);

        if ("GET".equalsIgnoreCase(value)) {
            return HttpMethod.GET;
        }
        if ("POST".equalsIgnoreCase(value)) {
            return HttpMethod.POST;
        }
        if ("PUT".equalsIgnoreCase(value)) {
            return HttpMethod.PUT;
        }
        if ("DELETE".equalsIgnoreCase(value)) {
            return HttpMethod.DELETE;
        }

        return HttpMethod.UNKNOWN;
    }
}
