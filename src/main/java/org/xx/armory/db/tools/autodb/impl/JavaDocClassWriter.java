/*
 * Base for writers that build an HTML documentation page describing one generated class;
 * subclasses supply render. It keeps the package, class name and description, and computes the JAR
 * internal name once in the constructor. The tag helpers share a stack of open elements:
 * writeStartTag pushes, writeEndTag pops, and indentation equals the stack depth, so every start
 * tag needs exactly one end tag. writeHeader leaves html and body open and writeFooter closes
 * them, so a page is written as header, content, footer. Static helpers turn underscore and dot
 * separated names into Pascal or camel case with slashes.
 */
package org.xx.armory.db.tools.autodb.impl;

import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.xx.armory.commons.MapBuilder;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.AbstractDao;

/**
 * ç¨‹åºéœ€è¦è¯´æ˜æ–‡æ¡£çš„ç±»å†™å…¥å™¨ã€‚
 * 
 */
abstract class JavaDocClassWriter {

    /** ç±»æ‰€åœ¨åŒ…åç§°ã€‚ */
    private final String packageName;

    /** ç±»åç§°ã€‚ */
    private final String className;

    /** ç±»è¯´æ˜ã€‚ */
    private final String description;

    /** ç±»åœ¨Jaræ–‡ä»¶ä¸­çš„å†…éƒ¨åç§°ã€‚ */
    private final String internalName;

    /** HTMLæ ‡ç­¾åç§°ã€‚ */
    private final Deque<String> tags;

    /**
     * æ„é€ å‡½æ•°ã€‚
     * 
     * @param packageName
     *            ç±»ç¨‹åºåŒ…ã€‚
     * @param className
     *            ç±»åç§°ã€‚
     * @param description
     *            ç±»è¯´æ˜ã€‚
     */
    protected JavaDocClassWriter(String packageName, String className,
            String description) {
        // A null package or description becomes an empty string and both are trimmed. The class
        // name must be non-null but is stored untrimmed.
        this.packageName = packageName == null ? "" : packageName.trim();
        if (className == null) {
            throw new NullPointerException("className");
        }
        this.className = className;
        // The internal name is built from the packageName argument as passed, so "test.dac" and
        // "Module" give "test/dac/Module".
        this.description = description == null ? "" : description.trim();

        // åˆ›å»ºæˆå‘˜æ•°æ®ã€‚
        this.tags = new ArrayDeque<>();

        // ç”Ÿæˆå†…å®¹ã€‚
        this.internalName = getClassInternalName(packageName, className);
    }

    /**
     * è¾“å‡ºæ¨¡å—åŒ…å«çš„å…ƒç´ ç±»ã€‚
     * 
     * @return è¾“å‡ºå†…å®¹ã€‚
     */
    public abstract byte[] render();

    /**
     * è¿”å›ç±»æ‰€åœ¨åŒ…ã€‚
     */
    public final String getPackageName() {
        return this.packageName;
    }

    /**
     * è¿”å›ç±»åç§°ã€‚
     */
    public final String getClassName() {
        return this.className;
    }

    /**
     * è¿”å›ç±»è¯´æ˜ã€‚
     */
    public final String getDescription() {
        return this.description;
    }

    /**
     * è¿”å›ç±»å†…éƒ¨åç§°ã€‚
     */
    public final String getInternalName() {
        return this.internalName;
    }

    /**
     * è¾“å…¥æ ‡ç­¾ã€‚
     * 
     * @param out
     *            è¾“å‡ºæµã€‚
     * @param tagName
     *            æ ‡ç­¾åç§°ã€‚
     * @param attributes
     *            å±æ€§åˆ—è¡¨ï¼Œå¯ä»¥ä¸ºnullã€‚
     */
    protected final void writeStartTag(PrintWriter out, String tagName,
            Map<String, String> attributes) {
        if (out == null) {
            throw new NullPointerException("out");
        }
        if (tagName == null) {
            throw new NullPointerException("tagName");
        }
        // Start-tag names must be letters only, so "h2" fails here although writeFullTag accepts
        // it. The name is printed in lower case but pushed as given.
        if (!StringUtils.isAlpha(tagName)) {
            Validators.invalidate(tagName, "tagName");
            return;
        }

        // è¾“å‡ºå†…å®¹ã€‚
        writeIndent(out);
        // The tag sits on its own line, indented by the depth before the push, so its children
        // come out one space deeper.
        out.println("<" + tagName.toLowerCase() + combineAttributes(attributes)
                + ">");
        this.tags.push(tagName);
    }

    /**
     * è¾“å‡ºæ™®é€šæ–‡æœ¬ã€‚
     * 
     * @param out
     *            è¾“å‡ºæµã€‚
     * @param content
     *            æ–‡æœ¬å†…å®¹ï¼Œå¯ä»¥ä¸ºnullã€‚
     */
    protected final void writeText(PrintWriter out, String content) {
        if (out == null) {
            throw new NullPointerException("out");
        }

        writeIndent(out);
        // Text is HTML-escaped, turning "a<b" into "a&lt;b", and no newline follows it.
        out.print(StringEscapeUtils.escapeHtml4(content));
    }

    /**
     * è¾“å‡ºå·²è¿›è¡ŒHTMLç¼–ç çš„æ–‡æœ¬ã€‚
     * 
     * @param out
     *            è¾“å‡ºæµã€‚
     * @param content
     *            æ–‡æœ¬å†…å®¹ã€‚
     */
    protected final void writeEncodedText(PrintWriter out, String content) {
        if (out == null) {
            throw new NullPointerException("out");
        }

        // Blank content is skipped entirely, indent included. Other content is printed unescaped,
        // so the caller must pass valid HTML.
        if (StringUtils.isBlank(content)) {
            return;
        }

        writeIndent(out);
        out.print(content);
    }

    /**
     * è¾“å…¥ç»“æŸæ ‡ç­¾ã€‚
     * 
     * @param out
     *            è¾“å‡ºæµã€‚
     */
    protected final void writeEndTag(PrintWriter out) {
        if (out == null) {
            throw new NullPointerException("out");
        }
        // An end tag with no open element throws IllegalStateException.
        if (this.tags.isEmpty()) {
            throw new IllegalStateException("tags is empty");
        }

        // è¾“å‡ºå†…å®¹ã€‚
        out.println();
        // A newline first ends any inline text. The closing tag is indented by the depth before
        // the pop, which is one space more than its start tag.
        writeIndent(out);
        out.println("</" + this.tags.pop().toLowerCase() + ">");
    }

    /**
     * è¾“å‡ºå®Œæ•´æ ‡ç­¾ã€‚
     * 
     * @param out
     *            è¾“å‡ºæµã€‚
     * @param tagName
     *            æ ‡ç­¾åç§°ã€‚
     * @param attributes
     *            å±æ€§åˆ—è¡¨ï¼Œå¯ä»¥ä¸ºnullã€‚
     * @param content
     *            åŒ…å«çš„å†…å®¹ï¼Œä¸ºnullæ—¶åˆ™ä¸è¾“å‡ºé—­åˆæ ‡ç­¾ã€‚
     */
    protected final void writeFullTag(PrintWriter out, String tagName,
            Map<String, String> attributes, String content) {
        if (out == null) {
            throw new NullPointerException("out");
        }
        if (tagName == null) {
            throw new NullPointerException("tagName");
        }
        // Full tags allow letters and digits, so headings such as "h2" are accepted.
        if (!StringUtils.isAlphanumeric(tagName)) {
            Validators.invalidate(tagName, "tagName");
            return;
        }

        // è§„èŒƒåŒ–å‚æ•°ã€‚
        tagName = tagName.trim().toLowerCase();
        String attrs = combineAttributes(attributes);

        // è¾“å‡ºå†…å®¹ã€‚
        writeIndent(out);
        // Content, even an empty string, produces an open tag, the escaped text and a close tag on
        // one line. Null content produces a self-closing tag such as "<meta .../>". The stack is
        // not touched either way.
        if (content != null) {
            out.print("<" + tagName + attrs + ">");
            out.print(StringEscapeUtils.escapeHtml4(content));
            out.println("</" + tagName + ">");
        } else {
            out.println("<" + tagName + attrs + "/>");
        }
    }

    /**
     * åˆ›å»ºå±æ€§åˆ—è¡¨ã€‚
     * 
     * @param style
     *            æ ·å¼åç§°ï¼Œä¸ºç©ºåˆ™ä¸è¾“å‡ºå±æ€§åˆ—è¡¨ã€‚
     */
    protected Map<String, String> createAttributes(String style) {
        // A non-blank style becomes a single class attribute, escaped for ECMAScript here and
        // escaped again for HTML in writeAttribute. A blank style yields an empty map, which
        // renders no attributes.
        if (!StringUtils.isBlank(style)) {
            return new MapBuilder<String, String>().put("class",
                    StringEscapeUtils.escapeEcmaScript(style)).buildHashMap();
        } else {
            return new MapBuilder<String, String>().buildHashMap();
        }
    }

    /**
     * æ•´åˆæ‰€æœ‰å±æ€§ä¸ºHTMLæ ‡ç­¾å®šä¹‰çš„ä¸€éƒ¨åˆ†ã€‚
     * 
     * @param attributes
     *            å±æ€§åˆ—è¡¨ã€‚
     * @return æ•´åˆåçš„å±æ€§ã€‚
     */
    private static String combineAttributes(Map<String, String> attributes) {
        // With no attributes the tag gets nothing, not even a leading space.
        if (attributes == null || attributes.isEmpty()) {
            return "";
        }

        // åˆ›å»ºå—åˆ›å»ºå™¨ã€‚
        StringBuilder sb = attributes.entrySet().parallelStream().collect(
                StringBuilder::new, JavaDocClassWriter::writeAttribute,
                StringBuilder::append);
        // Each entry adds ` key="value"` and the parallel pieces are joined with append. The text
        // follows the map's iteration order, so the LinkedHashMaps in writeHeader keep insertion
        // order.
        return sb.toString();
    }

    /**
     * æ•´åˆå•ä¸ªå±æ€§ä¸ºHTMLæ ‡ç­¾å®šä¹‰çš„ä¸€éƒ¨åˆ†ã€‚
     * 
     * @param s
     *            å­—ç¬¦ä¸²æ„å»ºå™¨ã€‚
     * @param entry
     *            å±æ€§é¡¹ã€‚
     */
    private static void writeAttribute(StringBuilder s,
            Map.Entry<String, String> entry) {
        // Only the value is HTML-escaped; the key is written as given. For example, class and
        // "header" give ` class="header"`.
        if (s == null) {
            throw new NullPointerException("s");
        }
        if (entry == null) {
            throw new NullPointerException("entry");
        }

        // è¾“å‡ºå±æ€§é¡¹ã€‚
        s.append(" " + entry.getKey() + "=\""
                + StringEscapeUtils.escapeHtml4(entry.getValue()) + "\"");
    }

    /**
     * æ ¹æ®å½“å‰æ‰€åœ¨å±‚æ¬¡ï¼Œè¾“å‡ºç¼©è¿›ï¼ˆç©ºæ ¼ï¼‰ã€‚
     * 
     * @param out
     *            è¾“å‡ºæµã€‚
     */
    private final void writeIndent(PrintWriter out) {
        if (out == null) {
            throw new NullPointerException("out");
        }

        // æ— æ ‡ç­¾æ—¶æ— éœ€ç¼©è¿›ã€‚
        if (this.tags.isEmpty()) {
            // Otherwise one space is written per open element, so text inside html, body and div
            // gets three spaces.
            return;
        }

        // è¾“å‡ºå‰å¯¼çš„ç©ºæ ¼ã€‚
        out.print(StringUtils.repeat(' ', this.tags.size()));
    }

    /**
     * è¾“å‡ºé¡µå¤´ã€‚
     * 
     * @param out
     *            è¾“å‡ºæµã€‚
     */
    protected final void writeHeader(PrintWriter out) {
        // Writes the doctype, the head with two meta tags and the title, closes head, and opens
        // body. html and body are left on the stack, depth two, for writeFooter to close.
        if (out == null) {
            throw new NullPointerException("out");
        }

        // å†™å…¥åŸºæœ¬æ•°æ®ã€‚
        out.println("<!doctype html>");
        writeStartTag(out, "html", null);
        writeStartTag(out, "head", null);
        writeFullTag(out, "meta", new MapBuilder<String, String>().put(
                "Content-Type", "text/html; charset=utf-8")
                .buildLinkedHashMap(), null);
        // The date meta holds today's date as yyyy-MM-dd in the default time zone.
        writeFullTag(out, "meta", new MapBuilder<String, String>().put("date",
                DateFormatUtils.format(new Date(), "yyyy-MM-dd"))
                .buildLinkedHashMap(), null);
        writeFullTag(out, "title", null, getClassName());
        writeEndTag(out);

        // åˆ›å»ºä¸»ä½“ã€‚
        writeStartTag(out, "body", null);
    }

    /**
     * è¾“å‡ºæ ‡é¢˜ã€‚
     * 
     * @param out
     *            è¾“å‡ºæµã€‚
     */
    protected final void writeClassDescription(PrintWriter out) {
        // Writes a header div with the package and a "Class" heading, then a description div with
        // a pre block showing the class signature and description. Every start tag here is
        // matched, so the stack depth is the same on return.
        if (out == null) {
            throw new NullPointerException("out");
        }

        writeStartTag(out, "div", createAttributes("header"));

        // æ ‡é¢˜
        writeFullTag(out, "div", createAttributes("subTitle"), getPackageName());
        writeFullTag(out, "h2", createAttributes("title"), "Class "
                + getClassName());
        writeEndTag(out);

        // è¾“å…¥ç±»è¯´æ˜ã€‚
        writeStartTag(out, "div", createAttributes("description"));
        writeStartTag(out, "pre", null);
        writeEncodedText(out, "public final class ");
        writeFullTag(out, "span", createAttributes("typeNameLabel"),
                getClassName());
        // The base class appears by simple name, always AbstractDao, whatever the subclass.
        writeEncodedText(out, " extends "
                + AbstractDao.class.getSimpleName());
        writeStartTag(out, "div", createAttributes("block"));
        // The description goes out unescaped, so markup in it renders as HTML, and a blank
        // description writes nothing.
        writeEncodedText(out, getDescription());
        writeEndTag(out);
        writeEndTag(out);
        // The three end tags close the block div, the pre and the description div, in that order.
        writeEndTag(out);

    }

    /**
     * è¾“å‡ºé¡µè„šã€‚
     * 
     * @param out
     *            è¾“å‡ºæµã€‚
     */
    protected final void writeFooter(PrintWriter out) {
        if (out == null) {
            throw new NullPointerException("out");
        }

        // å†™å…¥åŸºæœ¬æ•°æ®ã€‚
        writeEndTag(out);
        // Closes body and then html, so exactly those two elements from writeHeader must still be
        // open.
        writeEndTag(out);
    }

    /**
     * Joins package and class with a dot, so "test.dac" and "Module" give "test.dac.Module". An
     * empty class name gives "" and an empty package gives the bare class name.
     */
    private static String getClassFullName(String packageName, String className) {
        if (className == null || className.length() == 0) {
            return "";
        }

        if (packageName == null || packageName.length() == 0) {
            return className;
        }

        return packageName + "." + className;
    }

    /**
     * æ ¹æ®ç±»æ‰€åœ¨åŒ…å’Œç±»åç§°ç”Ÿæˆç±»å†…éƒ¨åç§°ã€‚
     * 
     * @param packageName
     *            ç±»æ‰€åœ¨åŒ…åç§°ã€‚
     * @param className
     *            ç±»åç§°ã€‚
     * @return ç±»å†…éƒ¨åç§°ã€‚
     */
    private static String getClassInternalName(String packageName,
            String className) {
        if (className == null || className.length() == 0) {
            return "";
        }

        if (packageName == null || packageName.length() == 0) {
            return className;
        }

        // Dots become slashes for the JAR path, so "a.b" and "C" give "a/b/C".
        return packageName.replace('.', '/') + "/" + className;
    }

    /**
     * å°†åç§°è½¬æ¢ä¸ºå¸•æ–¯å¡å‘½åé£æ ¼ï¼ˆæ‰€æœ‰å•è¯é¦–å­—æ¯å¤§å†™å…¶ä½™å°å†™ï¼Œä¸åŒå•è¯ç›´æ¥ç›¸è¿ï¼‰ã€‚
     * 
     * @param name
     *            åç§°ã€‚
     * @return è½¬æ¢åçš„åç§°ã€‚
     */
    protected static String toPascalName(String name) {
        // A traced case: "user_account.detail" gives "UserAccount/Detail". Underscores end a word
        // and dots become slashes. Any other character, such as '-', is dropped without ending the
        // word, so "a-b" gives "Ab".
        Validators.notBlank(name, "name");
        StringBuilder sb = new StringBuilder();
        boolean inWord = false;

        // é€å­—ç¬¦å¤„ç†åç§°ã€‚
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (ch == '_') {
                if (inWord) {
                    // é‡åˆ°ä¸‹åˆ’çº¿ï¼Œç»“æŸå½“å‰å•è¯ã€‚
                    inWord = false;
                }
            } else if (Character.isLetterOrDigit(ch)) {
                if (!inWord) {
                    // æ²¡æœ‰å¤„äºå•è¯ä¸­ï¼Œåˆ™å¼€å§‹æ–°å•è¯ã€‚
                    inWord = true;
                    // Only a word's first character is upper-cased and the rest are lower-cased,
                    // so "HTTPServer" becomes "Httpserver".
                    sb.append(Character.toUpperCase(ch));
                } else {
                    // åœ¨å•è¯ä¸­ï¼Œå³å°†å…¶è½¬æ¢ä¸ºå°å†™ã€‚
                    sb.append(Character.toLowerCase(ch));
                }
            } else if (ch == '.') {
                // æŠŠç‚¹è½¬æ¢ä¸ºæ–œæ 
                sb.append('/');
                // ç»“æŸå½“å‰å•è¯ã€‚
                inWord = false;
            }
        }

        // æ•´åˆç»“æœã€‚
        if (sb.length() == 0) {
            // Input with no letters, digits or dots, such as "__", yields an empty result and goes
            // to Validators.invalidate.
            Validators.invalidate(name, "name");
            return "";
        }
        return sb.toString();
    }

    /**
     * å°†åç§°è½¬æ¢ä¸ºç’ç€é©¼é•œé£æ ¼ï¼ˆæ‰€æœ‰å•è¯é¦–å­—æ¯å¤§å†™å…¶ä½™å°å†™ï¼Œä¸åŒå•è¯ç›´æ¥ç›¸è¿ï¼Œç¬¬ä¸€ä¸ªå•è¯é¦–å­—æ¯å°å†™ï¼‰ã€‚
     * 
     * @param name
     *            åç§°ã€‚
     * @return è½¬æ¢åçš„åç§°ã€‚
     */
    protected static String toCamelName(String name) {
        Validators.notBlank(name, "name");
        StringBuilder sb = new StringBuilder();
        // The segment flag resets after each dot, so every dot-separated segment starts in lower
        // case: "user_account.detail_item" gives "userAccount/detailItem".
        boolean atSegmentStart = true;
        boolean inWord = false;

        // é€å­—ç¬¦å¤„ç†åç§°ã€‚
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (ch == '_') {
                if (inWord) {
                    // é‡åˆ°ä¸‹åˆ’çº¿ï¼Œç»“æŸå½“å‰å•è¯ã€‚
                    inWord = false;
                }
            } else if (Character.isLetterOrDigit(ch)) {
                if (!inWord) {
                    // æ²¡æœ‰å¤„äºå•è¯ä¸­ï¼Œåˆ™å¼€å§‹æ–°å•è¯ã€‚
                    inWord = true;
                    if (atSegmentStart) {
                        // æ‰€åœ¨çš„æ˜¯ç¬¬ä¸€ä¸ªå•è¯ï¼Œé¦–å­—æ¯å°å†™ã€‚
                        atSegmentStart = false;
                        sb.append(Character.toLowerCase(ch));
                    } else {
                        // éç¬¬ä¸€ä¸ªå•è¯ï¼Œé¦–å­—æ¯å¤§å†™ã€‚
                        sb.append(Character.toUpperCase(ch));
                    }
                } else {
                    // åœ¨å•è¯ä¸­ï¼Œå³å°†å…¶è½¬æ¢ä¸ºå°å†™ã€‚
                    sb.append(Character.toLowerCase(ch));
                }
            } else if (ch == '.') {
                // æŠŠç‚¹è½¬æ¢ä¸ºæ–œæ 
                sb.append('/');
                // ç»“æŸå½“å‰å•è¯ã€‚
                atSegmentStart = true;
                inWord = false;
            }
        }

        // æ•´åˆç»“æœã€‚
        if (sb.length() == 0) {
            // As in toPascalName, an empty result goes to Validators.invalidate.
            Validators.invalidate(name, "name");
            return "";
        }
        return sb.toString();
    }

}
