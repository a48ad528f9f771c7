package org.xx.armory.example;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.mutable.MutableLong;
import org.xx.armory.bindings.ParamName;
import org.xx.armory.bindings.RawContent;
import org.xx.armory.commons.MapBuilder;
import org.xx.armory.commons.MiscUtils;
import org.xx.armory.security.AuthenticationToken;
import org.xx.armory.security.Role;
import org.xx.armory.security.User;
import org.xx.armory.security.UserPermProvider;
import org.xx.armory.security.impl.KaptchaImageProvider;
import org.xx.armory.services.ServiceContext;
import org.xx.armory.services.ServiceNotAccessibleException;
import org.xx.armory.vfs.ContentHandler;
import org.xx.armory.vfs.FileObjectAttr;
import org.xx.armory.vfs.FileSystemProvider;
import org.xx.armory.web.TempFileObject;

/**
 * The module of the example application; armory-web-routes.xml maps each method to a route.
 */
public class ExampleModule {

    /**
     * Role given to every user who signs up.
     */
    private static final String MEMBER_ROLE = "member";

    /**
     * Permission the route "/secret" asks for, held by {@link #MEMBER_ROLE}.
     */
    private static final long SECRET_PERM = 1001L;

    /**
     * Object and type of the uploaded files in the file system provider.
     */
    private static final long UPLOAD_OBJECT_ID = 1L;
    private static final long UPLOAD_FILE_TYPE = 1L;

    /**
     * View data of {@link #products()}: a bean, so the data source tag finds its property "products".
     */
    public static final class ProductsView {
        private final List<Map<String, Object>> products;

        private ProductsView(final List<Map<String, Object>> products) {
            this.products = products;
        }

        public List<Map<String, Object>> getProducts() {
            return products;
        }
    }

    /**
     * The products, as JSON or, for a browser, through /web/products.jsp.
     *
     * @return view data with the list of products.
     */
    public ProductsView products() {
        return new ProductsView(Arrays.asList(
                product(1, "Apple", "3.50"),
                product(2, "Banana", "2.20"),
                product(3, "Cherry", "12.00")));
    }

    private static Map<String, Object> product(final int id, final String name, final String price) {
        // The price is built from its decimal text so it keeps its scale: "3.50" stays 3.50, where
        // the double 3.50 would print as 3.5.
        return new MapBuilder<String, Object>().put("id", id).put("name", name).put("price", new BigDecimal(price))
                .buildLinkedHashMap();
    }

    /**
     * Answers the raw request body.
     *
     * @param body the request body.
     * @return the length and text of the body.
     */
    public Map<String, Object> echo(@RawContent(charset = "UTF-8") final String body) {
        // length counts UTF-16 chars of the decoded body, not bytes: "é" counts 1 though it takes
        // 2 bytes in UTF-8.
        return new MapBuilder<String, Object>().put("length", body.length()).put("text", body).buildLinkedHashMap();
    }

    /**
     * Stores the request body as a file of the file system provider.
     *
     * @param name the file name.
     * @param content the request body.
     * @param ctx the service context holding the file system provider.
     * @return the id of the new file and the URL it is downloaded from.
     * @throws IOException if the content cannot be written.
     */
    public Map<String, Object> upload(@ParamName("name") final String name, @RawContent final byte[] content,
                                      final ServiceContext ctx)
            throws IOException {
        final FileSystemProvider vfs = ctx.find(FileSystemProvider.class);
        // Receives the id of the new file from create; it is read only after that call.
        final MutableLong id = new MutableLong();
        // The provider takes object id, file type and (in the slot named size) the parent id, 0 for the root.
        vfs.create(id, UPLOAD_OBJECT_ID, UPLOAD_FILE_TYPE, name, new Date(), "uploaded", "", 0L,
                EnumSet.noneOf(FileObjectAttr.class));
        // The content is written after create, since writeContent needs the id that create gives.
        vfs.writeContent(id.longValue(), new ContentHandler() {
            @Override
            public void write(final OutputStream out) throws IOException {
                out.write(content);
            }
        });

        // For a file with id 7 the URL is "/files/7/" followed by MiscUtils.uniqueHash of the name
        // and 7.
        final String url = "/files/" + id.longValue() + "/" + MiscUtils.uniqueHash(name, id.longValue());
        return new MapBuilder<String, Object>().put("fileId", id.longValue()).put("url", url).buildLinkedHashMap();
    }

    /**
     * Draws a captcha image; its answer goes into the authentication token.
     *
     * @param ctx the service context.
     * @return the PNG image.
     */
    public TempFileObject captcha(final ServiceContext ctx) {
        return new KaptchaImageProvider().execute(ctx);
    }

    /**
     * Signs up a user, who is given the role {@link #MEMBER_ROLE}.
     *
     * @param name the user name.
     * @param password the password.
     * @param ctx the service context holding the user provider.
     * @return the new user's name and roles.
     */
    public Map<String, Object> signUp(@ParamName("name") final String name, @ParamName("password") final String password,
                                      final ServiceContext ctx) {
        final UserPermProvider up = ctx.find(UserPermProvider.class);
        // The role and its permission are set up by the first sign-up only. Later sign-ups reuse
        // the stored role, so a changed SECRET_PERM does not reach a store that already has the
        // role.
        if (!up.isRoleExists(MEMBER_ROLE)) {
            up.addRole(new Role(MEMBER_ROLE, "Member", "Signed up users", true));
            up.assignPerms(MEMBER_ROLE, SECRET_PERM);
        }
        // The user must exist before its password and roles are set, so these three calls keep
        // this order.
        up.addUser(new User(name, true, null));
        up.updatePassword(name, password);
        up.assignRoles(name, MEMBER_ROLE);
        // The roles are read back from the provider, not echoed from MEMBER_ROLE.
        return new MapBuilder<String, Object>().put("name", name).put("roles", up.findRolesByUser(name)).buildLinkedHashMap();
    }

    /**
     * Logs a user in: the cookie authentication wrapper writes the token into the cookie "__auth__".
     *
     * @param name the user name.
     * @param password the password.
     * @param ctx the service context holding the user provider.
     * @return the user's name.
     * @throws ServiceNotAccessibleException if the name or password is wrong.
     */
    public Map<String, Object> logIn(@ParamName("name") final String name, @ParamName("password") final String password,
                                     final ServiceContext ctx) {
        // One message covers a wrong name and a wrong password, so the answer does not tell which
        // one failed.
        if (!ctx.find(UserPermProvider.class).validateUser(name, password)) {
            throw new ServiceNotAccessibleException("wrong user name or password");
        }
        // The token is set only after the password check passes.
        ctx.setToken(new AuthenticationToken(name));
        return new MapBuilder<String, Object>().put("name", name).buildLinkedHashMap();
    }

    /**
     * Only for users holding the permission the route names.
     *
     * @param ctx the service context.
     * @return a greeting to the user.
     */
    public Map<String, Object> secret(final ServiceContext ctx) {
        return new MapBuilder<String, Object>().put("user", ctx.getToken().getUserId()).put("secret", "42").buildLinkedHashMap();
    }
}
