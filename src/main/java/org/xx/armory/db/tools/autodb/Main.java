/*
 * Command-line generator: it reads a statements source file with the XML parser, renders the
 * parsed modules through JavaCodeTemplate into a code jar and a docs jar, and writes both into the
 * destination directory. Options are parsed first; -h prints help and stops before any file is
 * read. The log context is closed once generation finishes or fails.
 */
package org.xx.armory.db.tools.autodb;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.Parser;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.xx.armory.db.tools.autodb.impl.JavaCodeTemplate;
import org.xx.armory.db.tools.autodb.impl.XMLSourceFileParser;
import org.xx.armory.logging.BasicLogContext;
import org.xx.armory.logging.ConsoleLogWriter;
import org.xx.armory.logging.LogContext;
import org.xx.armory.logging.LogLevel;
import org.xx.armory.objectparser.SourceFileParser;

public abstract class Main {
    /**
     * Source file read when -s is not given, resolved against the working directory.
     */
    private static final String DEFAULT_SOURCE_FILE_NAME = "statements.xml";
    /**
     * Shared option set; its required flags are set afresh by parseOptions before each parse.
     */
    private static final Options OPTIONS = new Options().addOption("h", "help", false, "Display help messages.")
            .addOption("s", "source", true, "Source file name.")
            .addOption("d", "dest", true, "Destination directory.").addOption("p", "package", true, "Package name.");


    private Main() {

    }


    /** Entry point. */
    public static void main(final String[] args) throws Exception {
        // Console logging at INFO level; the parser and the template write their messages to this
        // context.
        LogContext logContext = new BasicLogContext();
        ConsoleLogWriter cw = new ConsoleLogWriter();
        cw.setLevel(LogLevel.INFO);
        logContext.addWriter("default", cw);

        SourceFileParser<DbModule> parser = new XMLSourceFileParser(logContext);
        // Parsing fails with ParseException when -p is missing, unless -h is given.
        CommandLine cli = parseOptions(args);

        if (cli.hasOption("h")) {
            new HelpFormatter().printHelp("Options", OPTIONS);
            return;
        }

        String source = cli.getOptionValue("s", DEFAULT_SOURCE_FILE_NAME);
        String packageName = cli.getOptionValue("p");
        // With no -d, the empty base makes FilenameUtils.concat return the bare file name, so the
        // output goes to the working directory.
        String destDir = cli.getOptionValue("d", "");

        // For example, -p com.acme.db -d out gives out/com.acme.db.jar and
        // out/com.acme.db-doc.jar.
        String jarFullFileName = FilenameUtils.concat(destDir, packageName + ".jar");
        String docsFullFileName = FilenameUtils.concat(destDir, packageName + "-doc.jar");

        // Both byte arrays are produced before any file is written, so a parse or render failure
        // leaves no output files; the log context is still closed in the finally block.
        try {
            Collection<DbModule> modules = new ArrayList<>();
            parser.parse(source, modules);

            JavaCodeTemplate tmpl = new JavaCodeTemplate(logContext);
            byte[] data = tmpl.render(packageName, modules);
            byte[] docs = tmpl.docs(packageName, modules);

            logContext.info("Writing to file \"%s\"...", jarFullFileName);
            FileUtils.writeByteArrayToFile(new File(jarFullFileName), data);
            logContext.info("Writing to file \"%s\"...", docsFullFileName);
            FileUtils.writeByteArrayToFile(new File(docsFullFileName), docs);
            logContext.good("OK");

        } finally {
            logContext.close();
        }
    }


    private static CommandLine parseOptions(final String[] args) throws ParseException {
        // Parser subclass that reads the protected cmd field, which holds the options parsed so
        // far, to decide whether required options are enforced.
        Parser parser = new BasicParser() {
            @Override
            protected void checkRequiredOptions() throws MissingOptionException {
                // -h shows the help, so the required options are checked only without it.
                if (!cmd.hasOption("h")) {
                    super.checkRequiredOptions();
                }
            }
        };

        // Required flags are set on the shared options before each parse. Options records the
        // required ones when an option is added, so -p is added again once it is marked required.
        OPTIONS.getOption("h").setRequired(false);
        OPTIONS.getOption("s").setRequired(false);
        OPTIONS.getOption("d").setRequired(false);
        OPTIONS.getOption("p").setRequired(true);
        OPTIONS.addOption(OPTIONS.getOption("p"));

        // Without -h, a missing -p makes this throw MissingOptionException, which main passes on
        // to its caller.
        return parser.parse(OPTIONS, args);
    }
}
