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

/**
 * Streams a routes XML file, checked against the bundled routes.xsd, and adds one Route per route
 * element in document order.
 */
public final class XmlRouteFileParser
	extends XMLFileParser<Route>
{
	/**
	 * Classpath-absolute path built from this package, so the XSD must sit beside this class in
	 * the same package directory.
	 */
	private static final String XSD_FILE_NAME=
		'/'+XmlRouteFileParser.class.getPackage().getName().replace('.','/')+"/routes.xsd";

	public XmlRouteFileParser(final LogContext logContextA) {
		super(logContextA);
	}

	@Override
	protected Schema schema() {
		InputStream xsd = null;
		try {
			// A missing resource yields null here and the schema factory then fails with a
			// SAXException.
			xsd = getClass().getResourceAsStream(XSD_FILE_NAME);

			final SchemaFactory schemaFactory=SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			return (schemaFactory.newSchema(new StreamSource(xsd)));
		} catch (SAXException e) {
			// A schema load failure is printed and null is returned rather than thrown.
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
            // Prefix of the enclosing module element; reset to "" on its end, so modules do not
            // nest.
            private String prefix="";
			// 0 means no defaults or restrictions block is open, and a param there is ignored.
			private int paramType=0;
			private String paramName="";
			private String paramValue="";

			@Override
			public void startElement(final LineInfo lineInfoA, final String nameA,
				final Attributes attributesA)
			{
                // root needs no action but must be listed so it is not rejected as unknown.
                if ("root".equals(nameA))
                {
				} else if ("module".equals(nameA)) {
					prefix=AttributesHelper.getString(attributesA, "prefix");
					getLogContext().verbose("--- BEGIN PREFIX [" + prefix + "] ---");
				} else if ("route".equals(nameA)) {
					enterRoute(lineInfoA, attributesA, prefix);
                } else if ("defaults".equals(nameA)) {
                    paramType = DEFAULTS_PARAM;
                } else if ("restrictions".equals(nameA)) {
                    paramType = RESTRICTIONS_PARAM;
                } else if ("param".equals(nameA)) {
                    paramName = AttributesHelper.getString(attributesA, "name");
                    paramValue = AttributesHelper.getString(attributesA, "value");
				} else {
					// Any element not listed stops parsing.
					throw (new ParserException("Unknown element \""+nameA+"\" at "+lineInfoA));
                }
			}

			@Override
			public void text(final LineInfo lineInfoA, final String textA) {
			}

			@Override
			public void endElement(final LineInfo lineInfoA, final String nameA) {
                if ("root".equals(nameA)) {
				} else if ("module".equals(nameA)) {
					final String oldPrefix=prefix;
                    prefix = "";
					getLogContext().verbose("---- END PREFIX ["+oldPrefix+"] ----");
				} else if ("route".equals(nameA)) {
					routes.add(exitRoute());
                } else if ("defaults".equals(nameA)) {
                    paramType = 0;
                } else if ("restrictions".equals(nameA)) {
                    paramType = 0;
                } else if ("param".equals(nameA)) {
                    // Params are applied on their end tag to the route builder on top of the
                    // stack, so param must lie inside a route.
                    if (paramType == DEFAULTS_PARAM) {
                        ((RouteBuilder) peek()).addDefault(paramName, paramValue);
                    } else if (paramType == RESTRICTIONS_PARAM) {
                        ((RouteBuilder) peek()).addRestriction(paramName, paramValue);
                    }
                }
			}
		};
	}

    /**
     * Prefix is joined directly to the pattern, e.g. "/a1" + "/b2/c1" gives "/a1/b2/c1".
     */
    private void enterRoute(final LineInfo lineInfoA, final Attributes attributesA,
                            final String prefixA)
	{
		final RouteBuilder builder=new RouteBuilder();
		final String pattern = AttributesHelper.getString(attributesA, "pattern");
		final String template = AttributesHelper.getString(attributesA, "template");
		// A template starting with "/" is kept absolute; otherwise it gets prefix + "/", e.g.
		// "/b1" and "c" give "/b1/c", outside a module "c" gives "/c"; an empty template stays empty.
		builder
			.setPattern(prefixA.isEmpty() ? pattern : prefixA + pattern)
			.setModuleClassName(AttributesHelper.getString(attributesA, "class"))
			.setModuleMethodName(AttributesHelper.getString(attributesA, "method"))
			.setHttpMethod(this.getHttpMethod(attributesA, "verb"))
			.setTemplate(
				template.isEmpty() || template.startsWith("/") ? template : (prefixA + "/" + template))
			.setPermissions(
				AttributesHelper.getString(attributesA, "perms"))
			.setLineInfo(lineInfoA);
		// Pushed so later param elements can reach it through peek() and the route end can pop it.
		push(builder);

		// 记录 log
		getLogContext().verbose("Parsing route \"%s\"...", pattern);
		// Balanced by unindent in exitRoute; every route start needs its end for the log depth to
		// stay right.
		getLogContext().indent();
	}

	private Route exitRoute() {
        final Route route = ((RouteBuilder) pop()).build();

		// 记录日志
		getLogContext().unindent();
        getLogContext().verbose("Parsed route \"%s\".", route.getPattern());
        return route;
	}

    /**
     * Case-insensitive; any other or missing verb maps to UNKNOWN instead of failing.
     */
    private HttpMethod getHttpMethod(final Attributes attributesA, final String keyA) {
        final String value = AttributesHelper.getString(attributesA, keyA);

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
