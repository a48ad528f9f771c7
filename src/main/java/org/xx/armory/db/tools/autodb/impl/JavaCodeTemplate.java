/*
 * Packages generated class files or HTML documentation pages for a set of database modules into an
 * in-memory JAR archive, returned as bytes. Both render and docs build a manifest and open a
 * JarOutputStream over a ByteArrayOutputStream. They then walk the modules, derive each module's
 * package, emit its folder entries through createPackages, and write one entry per generated class
 * or page before finishing the stream. createPackages recurses through getParentDirectory so that
 * parent folders come before their children, and a set local to each call stops any folder from
 * being written twice in one archive. main runs the class-file path on a sample XML file and saves
 * the archive to disk.
 */
package org.xx.armory.db.tools.autodb.impl;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.tools.autodb.CodeTemplate;
import org.xx.armory.db.tools.autodb.DbModule;
import org.xx.armory.db.tools.autodb.Entity;
import org.xx.armory.db.tools.autodb.Main;
import org.xx.armory.logging.BasicLogContext;
import org.xx.armory.logging.ConsoleLogWriter;
import org.xx.armory.logging.LogContext;
import org.xx.armory.objectparser.SourceFileParser;

/**
 * ç¨‹åºä»£ç æ¨¡æ¿ã€‚
 * 
 */
public final class JavaCodeTemplate implements CodeTemplate {

    /** æ—¥å¿—å†™å…¥å™¨ã€‚ */
    private final LogContext logContext;

    /**
     * æ„é€ å‡½æ•°ã€‚
     * 
     * @param logContext
     *            æ—¥å¿—å†™å…¥å™¨
     */
    public JavaCodeTemplate(LogContext logContext) {
        // A log context is required up front because both render and docs log through it before
        // doing any work.
        if (logContext == null) {
            throw new NullPointerException("logContext");
        }

        this.logContext = logContext;
    }

    /**
     * è¿”å›æ—¥å¿—å†™å…¥å™¨ã€‚
     */
    private LogContext getLogContext() {
        return this.logContext;
    }

    /**
     * For each module this writes, in order, the entity class and its mapper class for every
     * entity, then the module class itself. The package name joins the root and module packages,
     * for example "test.dac" and "user" give "test.dac.user", whose folder path becomes
     * "test/dac/user". An empty module package leaves just the root package.
     */
    @Override
    public byte[] render(String rootPackage, Iterable<DbModule> modules)
            throws IOException {
        // è¾“å‡ºæ—¥å¿—ã€‚
        getLogContext().verbose("Writing code ...");

        // åˆ›å»ºJarå†…å®¹ã€‚
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        // The manifest version is set explicitly, and the next two attributes record the
        // generator's package name and the generation time.
        attributes.putValue(Attributes.Name.MANIFEST_VERSION.toString(), "1.0");
        attributes.putValue("Created-By",
                Main.class.getPackage().getName());
        // Date.toString formats the current time in the default time zone, so the value differs
        // between runs and machines.
        attributes.putValue("Created-Date", new Date().toString());

        // åˆ›å»ºOutputStreamã€‚
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // The JarOutputStream constructor writes the manifest as the first entry. Every byte goes
        // through the buffer into byteStream in memory, and no file is involved.
        JarOutputStream output = new JarOutputStream(new BufferedOutputStream(
                byteStream), manifest);

        // è®°å½•å·²è¾“å‡ºçš„æ–‡ä»¶å¤¹ã€‚
        Set<String> directories = new HashSet<String>();

        // The finally block closes the stream even when a writer's render throws, and closeQuietly
        // swallows any error raised while closing.
        try {

            // éå†æ‰€æœ‰æ¨¡å—å®šä¹‰ã€‚
            for (DbModule module : modules) {

                // ç”Ÿæˆç¨‹åºåŒ…åç§°ã€‚
                String packageName = module.getPackage().isEmpty() ? rootPackage
                        : rootPackage + "." + module.getPackage();

                // è¾“å‡ºæ¨¡å—ç±»æ ¹æ–‡ä»¶å¤¹ã€‚
                createPackages(output, packageName.replace('.', '/'),
                        directories);

                // éå†å…ƒç´ å®šä¹‰ã€‚
                for (Entity entity : module.getEntities()) {

                    // è¾“å‡ºå…ƒç´ ç±»ã€‚
                    JavaCodeClassWriter entityWriter = new JavaCodeEntityWriter(
                            packageName, entity, false);
                    // The entity and mapper writers get the same package, entity and flag, so the
                    // two classes are generated side by side for each entity.
                    JavaCodeClassWriter entityMapperWriter = new JavaCodeEntityMapperWriter(
                            packageName, entity, false);
                    // The entry name is the writer's internal name with ".class" appended.
                    JarEntry entityEntry = new JarEntry(
                            entityWriter.getInternalName() + ".class");
                    // putNextEntry closes the previous entry, so the following write lands inside
                    // this class's entry.
                    output.putNextEntry(entityEntry);
                    output.write(entityWriter.render());
                    JarEntry mapperEntry = new JarEntry(
                            entityMapperWriter.getInternalName() + ".class");
                    output.putNextEntry(mapperEntry);
                    output.write(entityMapperWriter.render());
                }

                // è¾“å‡ºæ¨¡å—ç±»ã€‚
                JavaCodeClassWriter moduleWriter = new JavaCodeModuleWriter(
                        packageName, module, false);
                // The module class entry is written only after all of the module's entity and
                // mapper entries.
                JarEntry moduleEntry = new JarEntry(
                        moduleWriter.getInternalName() + ".class");
                output.putNextEntry(moduleEntry);
                output.write(moduleWriter.render());
            }

            // å®ŒæˆOutputSream
            output.finish();
            // finish writes the zip central directory and flush drains the BufferedOutputStream,
            // so byteStream holds the complete archive before it is read.
            output.flush();
        } finally {
            // Closing does not discard a ByteArrayOutputStream's contents, so toByteArray still
            // returns the archive after this close.
            IOUtils.closeQuietly(output);
        }

        // æ•´åˆè¾“å‡ºç»“æœã€‚
        return byteStream.toByteArray();
    }

    /**
     * Builds an archive with the same manifest and folder layout as render, but it holds one HTML
     * page per module from JavaDocModuleWriter and no per-entity pages.
     */
    public byte[] docs(String rootPackage, Iterable<DbModule> modules)
            throws IOException {
        // è¾“å‡ºæ—¥å¿—ã€‚
        getLogContext().verbose("Writing docs ...");

        // åˆ›å»ºJarå†…å®¹ã€‚
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.putValue(Attributes.Name.MANIFEST_VERSION.toString(), "1.0");
        attributes.putValue("Created-By",
                Main.class.getPackage().getName());
        attributes.putValue("Created-Date", new Date().toString());

        // åˆ›å»ºOutputStreamã€‚
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        JarOutputStream output = new JarOutputStream(new BufferedOutputStream(
                byteStream), manifest);

        // è®°å½•å·²è¾“å‡ºçš„æ–‡ä»¶å¤¹ã€‚
        Set<String> directories = new HashSet<String>();

        try {

            // éå†æ‰€æœ‰æ¨¡å—å®šä¹‰ã€‚
            for (DbModule module : modules) {
                // ç”Ÿæˆç¨‹åºåŒ…åç§°ã€‚
                String packageName = module.getPackage().isEmpty() ? rootPackage
                        : rootPackage + "." + module.getPackage();

                // è¾“å‡ºæ¨¡å—ç±»æ ¹æ–‡ä»¶å¤¹ã€‚
                createPackages(output, packageName.replace('.', '/'),
                        directories);

                // è¾“å‡ºæ¨¡å—è¯´æ˜æ–‡æ¡£ã€‚
                JavaDocClassWriter moduleWriter = new JavaDocModuleWriter(
                        packageName, module);
                // The page entry name is the writer's internal name plus ".html".
                JarEntry moduleEntry = new JarEntry(
                        moduleWriter.getInternalName() + ".html");
                output.putNextEntry(moduleEntry);
                output.write(moduleWriter.render());
            }

            // å®ŒæˆOutputSream
            output.finish();
            output.flush();
        } finally {
            IOUtils.closeQuietly(output);
        }

        // æ•´åˆè¾“å‡ºç»“æœã€‚
        return byteStream.toByteArray();
    }

    /**
     * åˆ›å»ºåŒ…å«æŒ‡å®šè·¯å¾„æ‰€éœ€çš„å„çº§æ–‡ä»¶å¤¹ã€‚
     * 
     * @param stream
     *            è¾“å‡ºæ•°æ®æµã€‚
     * @param path
     *            è·¯å¾„
     * @param directories
     *            å·²è¾“å‡ºçš„æ–‡ä»¶å¤¹ã€‚
     */
    private static void createPackages(ZipOutputStream stream, String path,
            Set<String> directories) throws IOException {
        Validators.notNull(stream, "stream");
        Validators.notNull(directories, "directories");
        String packageName = Validators.checkString(path);

        // è·³è¿‡åŒ…æ ¹ç›®å½•ã€‚
        if (packageName.isEmpty()) {
            // An empty path is the archive root, which needs no folder entry. This happens when
            // both the root package and the module package are empty.
            return;
        }

        // è·³è¿‡å·²è¾“å‡ºçš„æ–‡ä»¶å¤¹ã€‚
        if (directories.contains(packageName)) {
            // A folder already written for an earlier module in the same archive is skipped,
            // because a second entry with the same name would clash.
            return;
        }

        // å¦‚æœå›ºå®šéƒ¨åˆ†ä¸åŒ…å«è·¯å¾„åˆ†éš”ç¬¦ï¼Œåˆ™è¾“å‡ºç›®å½•ï¼Œç„¶åç»“æŸã€‚
        String parent = getParentDirectory(packageName);
        // The parent is emitted before this folder, so "test/dac/user" writes "test/", then
        // "test/dac/", then "test/dac/user/". Each name ends with '/' to mark it as a folder
        // entry, and it is recorded in the set only after it has been written.
        if (!parent.isEmpty()) {
            // é€’å½’è¾“å‡ºåŒ…å«å›ºå®šéƒ¨åˆ†çš„æ–‡ä»¶å¤¹ã€‚
            createPackages(stream, parent, directories);
        }

        // åˆ›å»ºåŒ…å«åŒ…çš„æ–‡ä»¶å¤¹ã€‚
        stream.putNextEntry(new ZipEntry(packageName + '/'));

        // è®°å½•å·²è¾“å‡ºçš„æ–‡ä»¶å¤¹ã€‚
        directories.add(packageName);
    }

    /**
     * æå–æŒ‡å®šè·¯å¾„ä¸­å›ºå®šéƒ¨åˆ†çš„è·¯å¾„ï¼Œå¯¹äº/aaa/bbbåˆ™è¿”å›/aaaï¼›å¯¹äº/aaa/bbb/åˆ™è¿”å›/aaaã€‚å¦‚æœå›ºå®šéƒ¨åˆ†ä¸åŒ…å«è·¯å¾„åˆ†éš”ç¬¦ï¼Œåˆ™è¿”å›ç©ºå­—ç¬¦ä¸²ã€‚
     * 
     * @param path
     *            è·¯å¾„ä¿¡æ¯ã€‚
     * @return è·¯å¾„å›ºå®šéƒ¨åˆ†ã€‚
     */
    private static String getParentDirectory(String path) {
        Validators.notNull(path, "path");
        // Worked cases: "a/b/c" has its last slash at 3 and gives "a/b"; "a/b/" has a trailing
        // slash, so the search moves to the slash at 1 and gives "a"; "a" gives "".
        int lastSlash = path.lastIndexOf('/');

        // å¦‚æœè·¯å¾„ä¸­ä¸åŒ…å«åˆ†éš”ç¬¦ï¼Œåˆ™æ— éœ€åˆ›å»ºæ–‡ä»¶å¤¹ã€‚
        if (lastSlash == -1 || lastSlash == 0) {
            // No slash, or only a leading slash at index 0, leaves no parent folder to create.
            // "/a" gives "", so a bare "/" is never produced as a folder.
            return "";
        }

        if (lastSlash != (path.length() - 1)) {
            // å¦‚æœæœ€åä¸€ä¸ªåˆ†éš”ç¬¦ä¸æ˜¯æœ€åä¸€ä¸ªå­—ç¬¦ï¼Œåˆ™æˆªå–åˆ°æœ€åä¸€ä¸ªåˆ†éš”ç¬¦ä¸ºæ­¢ã€‚
            return path.substring(0, lastSlash);
        } else {
            // å¦‚æœæœ€åçš„åˆ†éš”ç¬¦ä½äºè·¯å¾„æœ€åï¼Œåˆ™æˆªå–åˆ°å€’æ•°ç¬¬äºŒä¸ªåˆ†éš”ç¬¦ã€‚
            lastSlash = path.lastIndexOf('/', lastSlash - 1);

            // å¦‚æœä¸åŒ…å«æ›´å¤šåˆ†éš”ç¬¦ï¼Œåˆ™æ— éœ€åˆ›å»ºæ–‡ä»¶å¤¹ã€‚
            if (lastSlash == -1 || lastSlash == 0) {
                // A path such as "a/" has only its trailing slash, so it also has no parent.
                return "";
            }

            return path.substring(0, lastSlash);
        }
    }

    /**
     * æµ‹è¯•æ–¹æ³•ã€‚
     * 
     * @param args
     *            å‚æ•°åˆ—è¡¨
     */
    public static void main(String[] args) throws IOException {
        // åˆ›å»ºæ—¥å¿—å¤„ç†å™¨ã€‚
        LogContext logContext = new BasicLogContext();
        // The log output goes to the console.
        logContext.addWriter("first", new ConsoleLogWriter());
        // åˆ›å»ºXMLæ–‡ä»¶è§£æå™¨ã€‚
        SourceFileParser<DbModule> parser = new XMLSourceFileParser(logContext);
        Collection<DbModule> modules = new ArrayList<DbModule>();
        // The sample file name is resolved against the working directory, and the parsed modules
        // are collected into the list.
        parser.parse("test_autodb_1.xml", modules);

        // åˆ›å»ºå¹¶æ‰§è¡Œæ¨¡æ¿ã€‚
        JavaCodeTemplate template = new JavaCodeTemplate(logContext);
        byte[] data = template.render("test.dac", modules);

        // è¾“å‡ºå†…å®¹ã€‚
        File file = new File("a.jar");
        // The archive produced under the root package "test.dac" is written to a.jar in the
        // working directory.
        FileUtils.writeByteArrayToFile(file, data);
    }
}
