/*
 * Carries the authentication token between HTTP requests in an encrypted cookie. Before each
 * wrapped call made with an HttpServletServiceContext, readCookie decrypts the request cookie,
 * parses its pipe-separated key/value text with token() and sets the result on the context. After
 * the call, writeCookie stamps a new expiry on the context's token, serializes it with str(),
 * encrypts it and adds it to the response. token() and str() are inverses: escape()
 * backslash-prefixes '|' and '\' so values containing them survive the round trip. Other service
 * contexts pass through untouched.
 */
package org.xx.armory.wrappers;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.http.Cookie;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.commons.Converter;
import org.xx.armory.commons.Validators;
import org.xx.armory.security.AuthenticationToken;
import org.xx.armory.security.GuestAuthenticationToken;
import org.xx.armory.services.ServiceContext;
import org.xx.armory.services.ServiceException;
import org.xx.armory.web.HttpServletServiceContext;
import org.xx.armory.web.security.AuthenticationCrypto;
import org.xx.armory.web.security.DefaultAuthenticationCrypto;

/**
 * cookie authentication module wrapper.
 * <p/>
 * Cookie's name always is "__auth__", it looks like:
 * <p/>
 * {@literal encrypt("uid|12345|edate|1448105211|pm|5|mm|books|")}
 * <p/>
 * The cookie value is encrypted by {@link DefaultAuthenticationCrypto}. The configuration items include "domain",
 * "cookiePath", "expires".
 */
public final class CookieAuthenticationModuleWrapper extends AbstractModuleWrapper {

    private Log logger = LogFactory.getLog(CookieAuthenticationModuleWrapper.class);

    private static final int MILLISECONDS_PER_SECOND = 1000;
    private static final int SECONDS_PER_MINUTE = 60;
    /**
     * 525600 is 365 × 24 × 60, one year of minutes; it is the lifetime of persistent tokens and
     * the upper bound for the configured expiry.
     */
    private static final int MINUTES_PER_ONE_YEAR = 525600;
    private static final String COOKIE_NAME = "__auth__";

    private static final String USER_ID = "uid";
    /**
     * The value stored under this key is the expiry in whole seconds since the epoch, not
     * milliseconds.
     */
    public static final String EXPIRIED_DATE = "edate";
    private static final char SPLITTER_CHAR = '|';
    private static final char ESCAPE_CHAR = '\\';
    /**
     * Minutes used whenever expires is zero or negative.
     */
    private static final int DEFAULT_EXPIRES = 120;
    private static final String DEFAULT_COOKIE_PATH = "/";

    /**
     * cookie domain.
     */
    private String domain;
    /**
     * cookie path, default is {@value #DEFAULT_COOKIE_PATH}.
     */
    private String cookiePath;
    /**
     * cookie expires, length as minutes, default is {@value #DEFAULT_EXPIRES}.
     */
    private int expires;

    /**
     * get cookie domain.
     *
     * @return cookie domain.
     */
    public final String getDomain() {
        return domain;
    }

    /**
     * set cookie domain.
     *
     * @param domain cookie domain to set.
     */
    public final void setDomain(final String domain) {
        this.domain = domain;
    }

    /**
     * get cookie path, default is {@value #DEFAULT_COOKIE_PATH}.
     *
     * @return cookie path.
     */
    public final String getCookiePath() {
        return cookiePath;
    }

    /**
     * set cookie path, default is {@value #DEFAULT_COOKIE_PATH}.
     *
     * @param cookiePath the cookie path to set.
     */
    public final void setCookiePath(final String cookiePath) {
        this.cookiePath = cookiePath;
    }

    /**
     * get cookie expires, length as minutes, default is {@value #DEFAULT_EXPIRES}.
     *
     * @return cookie expires.
     */
    public final int getExpires() {
        return expires;
    }

    /**
     * set cookie expires, length as minutes, default is {@value #DEFAULT_EXPIRES}.
     *
     * @param expires cookie expires to set.
     */
    public final void setExpires(final int expires) {
        this.expires = expires;
    }

    @Override
    public void init(final ServiceContext sctx) throws ServiceException {
    }

    @Override
    public Object wrap(final Object module, final Method method, final Object[] args, final WrapperChain chain,
                       final ServiceContext sctx) {
        Validators.notNull(module, "module");
        Validators.notNull(method, "method");
        Validators.notNull(args, "args");
        Validators.notNull(chain, "chain");
        Validators.notNull(sctx, "sctx");

        HttpServletServiceContext ctx = null;
        if (sctx instanceof HttpServletServiceContext) {
            ctx = (HttpServletServiceContext) sctx;
        }
        if (ctx != null) {
            preExecute(ctx);
        }
        // postExecute runs only if the chain returns normally; when the wrapped method throws, no
        // cookie is written for this request.
        final Object ret = chain.executeMethod(module, method, args, sctx);
        if (ctx != null) {
            postExecute(ctx);
        }
        return ret;
    }

    private final void preExecute(final HttpServletServiceContext ctx) {
        readCookie(ctx, getCrypto());
    }

    private final void postExecute(final HttpServletServiceContext ctx) {
        writeCookie(ctx, getCrypto());
    }

    private final void readCookie(final HttpServletServiceContext ctx, final AuthenticationCrypto crypto) {
        String domain = this.domain;
        if (StringUtils.isBlank(domain)) {
            domain = DEFAULT_COOKIE_PATH;
        } else {
            domain = domain.trim();
        }
        if (!domain.startsWith(DEFAULT_COOKIE_PATH)) {
            domain = DEFAULT_COOKIE_PATH + domain;
        }
        String cookiePath = this.cookiePath;
        if (StringUtils.isBlank(cookiePath)) {
            cookiePath = DEFAULT_COOKIE_PATH;
        } else {
            cookiePath = cookiePath.trim();
        }
        if (!cookiePath.startsWith(DEFAULT_COOKIE_PATH)) {
            cookiePath = DEFAULT_COOKIE_PATH + cookiePath;
        }

        // Cookie names are compared ignoring case. If several cookies match, findAny on a parallel
        // stream may pick any of them.
        final Optional<Cookie> rc = Converter.toList(ctx.getRequest().getCookies()).parallelStream()
                .filter(Objects::nonNull).filter(cookie -> COOKIE_NAME.equalsIgnoreCase(cookie.getName())).findAny();
        // With no auth cookie the context's token is left as it was.
        if (rc.isPresent()) {
            final String orv = rc.get().getValue();
            // A blank cookie value becomes "" without calling decrypt, which leads to a guest
            // token below.
            final String rv = StringUtils.isBlank(orv) ? "" : crypto.decrypt(orv.trim());
            if (logger.isDebugEnabled()) {
                logger.debug("Read cookie: " + rv);
            }
            if (!StringUtils.isEmpty(rv)) {
                // Browsers send no max age back: a persistent token is told by its stored expiry,
                // which lies beyond the configured minutes.
                final long edate = NumberUtils.toLong(token(rv, false).get(EXPIRIED_DATE, ""), 0);
                // The value is parsed twice: first only to read edate, then again with the persist
                // flag. Example with expires = 120: a persistent cookie was stamped now + 1 year,
                // which lies beyond now + 120 min, so it reads back as persistent. A session
                // cookie was stamped write-time + 120 min, which is earlier than read-time + 120
                // min, so it reads back as not persistent.
                ctx.setToken(token(rv, edate * MILLISECONDS_PER_SECOND > DateUtils.addMinutes(new Date(),
                        this.expires <= 0 ? DEFAULT_EXPIRES : this.expires).getTime()));
            } else {
                ctx.setToken(new GuestAuthenticationToken());
            }
        }
    }

    private final void writeCookie(final HttpServletServiceContext ctx, final AuthenticationCrypto crypto) {
        final AuthenticationToken token = ctx.getToken();
        final int expires;
        if (token.isPersist()) {
            expires = MINUTES_PER_ONE_YEAR;
        } else {
            // Clamps the configured minutes: 0 or −5 give 120, 30 stays 30, and 600000 is cut to
            // 525600.
            expires = this.expires <= 0 ? DEFAULT_EXPIRES : this.expires > MINUTES_PER_ONE_YEAR ? MINUTES_PER_ONE_YEAR :
                    this.expires;
        }
        if (!token.isGuest()) {
            // A signed-in token's expiry is renewed on every response; with expires = 120 it
            // becomes now + 7200 seconds. token() later compares this value against the clock.
            token.put(EXPIRIED_DATE,
                    String.valueOf(DateUtils.addMinutes(new Date(), expires).getTime() / MILLISECONDS_PER_SECOND));
        } else {
            // Guest tokens carry no expiry, so str() emits no edate pair for them.
            token.remove(EXPIRIED_DATE);
        }

        final Cookie pc = new Cookie(COOKIE_NAME, null);
        // Max age 0 tells the browser to delete the cookie. A guest that still holds attributes is
        // written out instead, so those attributes persist.
        if (token.isGuest() && token.isEmpty()) {
            pc.setMaxAge(0);
            if (logger.isDebugEnabled()) {
                logger.debug("Remove cookie");
            }
        } else {
            final String pv = CookieAuthenticationModuleWrapper.str(token);
            if (logger.isDebugEnabled()) {
                logger.debug("Write cookie: " + pv);
            }
            pc.setValue(crypto.encrypt(pv));
            if (token.isPersist()) {
                // The persistent branch always has expires = 525600, giving a max age of
                // 31,536,000 seconds. The else branch's −1 makes a session cookie that the browser
                // drops when it closes.
                pc.setMaxAge(expires * SECONDS_PER_MINUTE);
            } else {
                pc.setMaxAge(-1);
            }
        }
        if (!StringUtils.isBlank(domain)) {
            pc.setDomain(domain);
        }
        // A null or empty path falls back to "/"; any other value is trimmed.
        final String path = cookiePath == null || cookiePath.isEmpty() ? DEFAULT_COOKIE_PATH : cookiePath.trim();
        pc.setPath(path);
        ctx.getResponse().addCookie(pc);
    }

    /**
     * A new crypto object is created for each read and each write; nothing is shared between
     * requests.
     */
    private static final AuthenticationCrypto getCrypto() {
        return new DefaultAuthenticationCrypto();
    }

    /**
     * A single pass splits the text at unescaped '|'. Fields alternate between key and value, and
     * '\' makes the next character literal. The uid and edate values are pulled out; other pairs
     * become attributes with trimmed keys. Text after the last '|' is dropped. Example:
     * "uid|a\|b|edate|100|k|v|" gives user id "a|b", expiry 100 s and k=v. Because 100 s after the
     * epoch is long past, the result is a guest, which still receives k=v. A missing uid, a
     * missing edate or a non-numeric edate (read as 0) also yields a guest.
     */
    public static AuthenticationToken token(final String s, final boolean persist) {
        Map<String, String> accessories = new HashMap<>();
        final StringBuilder buf = new StringBuilder();
        boolean isKey = true;
        boolean escape = false;
        String userId = "";
        Date expiredDate = null;
        String key = "", value = "";

        int i = 0, l = s == null ? 0 : s.length();
        while (i < l) {
            final char ch = s.charAt(i++);
            if (ch == SPLITTER_CHAR) {
                if (!escape) {
                    if (isKey) {
                        key = buf.toString();
                    } else {
                        value = buf.toString();
                        if (USER_ID.equals(key)) {
                            userId = value.trim();
                        } else if (EXPIRIED_DATE.equals(key)) {
                            expiredDate = new Date(NumberUtils.toLong(value, 0) * MILLISECONDS_PER_SECOND);
                        } else {
                            accessories.put(key.trim(), value);
                        }
                    }
                    isKey = !isKey;
                    buf.setLength(0);
                    continue;
                }
                escape = false;
            } else if (ch == ESCAPE_CHAR) {
                if (!escape) {
                    escape = true;
                    continue;
                }
                escape = false;
            }
            buf.append(ch);
        }
        AuthenticationToken ret;

        if (userId.isEmpty() || expiredDate == null || expiredDate.before(new Date())) {
            ret = new GuestAuthenticationToken();
        } else {
            ret = new AuthenticationToken(userId, persist);
            if (expiredDate != null) {
                // The expiry is stored back as seconds, so readCookie and str() find it in the
                // token.
                ret.put(EXPIRIED_DATE, String.valueOf(expiredDate.getTime() / MILLISECONDS_PER_SECOND));
            }
        }
        // Attributes are copied in on both branches, so guest tokens keep them too.
        ret.putAll(accessories);

        return ret;
    }

    /**
     * Output for a signed-in token begins with the uid pair, then the edate pair when its value is
     * ≥ 0; guests emit attributes only. A non-numeric edate value makes Long.parseLong throw
     * NumberFormatException. Attributes follow in the token's entry order, each key and value
     * escaped and followed by '|'.
     */
    public static String str(final AuthenticationToken token) {
        if (token == null) {
            return "";
        }
        final StringBuilder buf = new StringBuilder();

        if (!token.isGuest()) {
            buf.append(USER_ID).append(SPLITTER_CHAR);
            buf.append(escape(token.getUserId())).append(SPLITTER_CHAR);
            long expiredDate = Long.parseLong(token.get(EXPIRIED_DATE, "-1"));
            if (expiredDate >= 0) {
                buf.append(EXPIRIED_DATE).append(SPLITTER_CHAR);
                buf.append(expiredDate).append(SPLITTER_CHAR);
            }
        }

        for (final Map.Entry<String, String> entry : token.entrySet()) {
            // edate was already written above when present, so it is skipped here to avoid a
            // second pair.
            if (EXPIRIED_DATE.equals(entry.getKey())) {
                continue;
            }
            buf.append(escape(entry.getKey())).append(SPLITTER_CHAR);
            buf.append(escape(entry.getValue())).append(SPLITTER_CHAR);
        }
        return buf.toString();
    }

    /**
     * A null string becomes "". Each '|' or '\' gains a leading '\', so "a|b" becomes "a\|b",
     * which token() reads back as "a|b".
     */
    private static String escape(final String s) {
        if (s == null) {
            return "";
        }
        final StringBuilder buf = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            final char ch = s.charAt(i);
            if (ch == SPLITTER_CHAR || ch == ESCAPE_CHAR) {
                buf.append(ESCAPE_CHAR);
            }
            buf.append(ch);
        }
        return buf.toString();
    }
}
