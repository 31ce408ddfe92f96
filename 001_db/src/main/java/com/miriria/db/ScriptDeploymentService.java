/*
 * At startup, reads SQL script files from a classpath folder and parses each one into a version
 * and a list of statements. It then runs them in name order through the given JdbcTemplate. A
 * db_script table holds a name and version per script, which decides whether each script runs.
 * Parse failures drop the script, and failures while running are logged by init rather than
 * thrown.
 */
package com.miriria.db;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Deploy SQL scripts to database
 *
 */
public class ScriptDeploymentService {

    private static final Logger logger = Logger.getLogger(ScriptDeploymentService.class.getName());

    private JdbcTemplate db;
    /**
     * Kept without its prefix: "classpath:/db" becomes "db". It is used as-is for the class-loader
     * lookup and is prefixed again for pattern resolution.
     */
    private final String scriptLocation;

    public ScriptDeploymentService(JdbcTemplate db, String location) {
        this.db = db;
        if (!location.startsWith("classpath:/")) {
            throw new IllegalArgumentException("Script folder must start by classpath:/");
        }
        scriptLocation = location.replace("classpath:/", "");
    }

    @PostConstruct
    void init() {
        try {
            // The stream keeps the sorted order. A script that throws ends the loop, so any later
            // scripts wait for the next start.
            readScript().forEachOrdered(this::deploy);
        }
        catch (Exception ex) {
            logger.log(Level.WARNING, "Cannot deploy DB scripts", ex);
        }
    }

    private Stream<ScriptInfo> readScript() {
        try {
            URL resource = this.getClass().getClassLoader().getResource(scriptLocation);
            if (resource == null) {
                logger.log(Level.WARNING, "There is no folder " + scriptLocation + " in classpath");
                return Stream.empty();
            }
            
            PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
            // "*.*" matches only files directly in the folder whose names contain a dot, which
            // parse relies on when it cuts off the extension.
            org.springframework.core.io.Resource[] resources = resolver.getResources("classpath:/" + scriptLocation + "/*.*");
            return Arrays.asList(resources)
                    .stream().map(ScriptInfo::parse)
                    .filter(ScriptInfo::isValid)
                    .sorted((s1, s2) -> s1.getName().compareTo(s2.getName()));

        }
        catch (IOException ex) {
            logger.log(Level.WARNING, "Can't open file " + scriptLocation, ex);
            return Stream.empty();
        }
    }

    private void deploy(ScriptInfo script) {
        if (shouldDeploy(script)) {
            pushScriptToDB(script);
        }
        else {
            logger.log(Level.INFO, "ScriptDeploymentService -> Ignore to deploy script -> {0}", script);
        }
    }

    /**
     * Because || short-circuits, the UPDATE runs only when the insert changed no rows. For
     * example, with stored version 2, script version 3 gives insert 0 and update 1, so the script
     * is deployed; script version 2 gives 0 and 0, so it is skipped.
     */
    private boolean shouldDeploy(ScriptInfo script) {
        // A new name is inserted and deployed. An existing name is redeployed only when the stored
        // version is lower. The row is written before the statements run, and removed if they
        // fail, so the script runs again at the next start.
        return db.update("INSERT IGNORE INTO db_script (name, version) VALUE (?,?)",
                script.getName(), script.getVersion()) > 0
                || db.update("UPDATE db_script SET version = ? WHERE name = ? AND version < ?",
                        script.getVersion(), script.getName(), script.getVersion()) > 0;
    }

    private void pushScriptToDB(ScriptInfo script) {
        try {
            script.getExecutableStatements().stream().forEachOrdered(db::execute);
        }
        catch (RuntimeException ex) {
            // When an existing name was being upgraded, this removes its whole row. For example,
            // with stored version 2, a failing version 3 leaves no row, so the next start inserts
            // the row fresh and retries.
            db.update("DELETE FROM db_script WHERE name = ? AND version = ?", script.getName(), script.getVersion());
            throw ex;
        }
        logger.log(Level.INFO, "ScriptDeploymentService -> Deployed -> {0}", script);
    }

    private static class ScriptInfo {

        private final int version;
        private final String name;
        private final String scriptDefinition;
        private final List<String> executableStatements = new ArrayList<>();
        /**
         * Returned by parse on any failure. It has no statements, so isValid rejects it.
         */
        public static final ScriptInfo EMPTY = new ScriptInfo(0, "", "");

        public ScriptInfo(int version, String name, String scriptDefinition) {
            this.version = version;
            this.name = name;
            this.scriptDefinition = scriptDefinition;
        }

        public static ScriptInfo parse(org.springframework.core.io.Resource file) {
            String filename = file.getFilename();
            try {
                String script = readFileAsString(file);
                // The first line must hold the version; every remaining line is script body.
                String[] lines = script.split("\r?\n\r?");
                String firstLine = lines[0];
                // Version
                int version = Integer.parseInt(firstLine.toLowerCase().split("version\\s*:?\\s*")[1].trim());
                // Set name & definition
                ScriptInfo scriptInfo = new ScriptInfo(
                        version,
                        filename.substring(0, filename.lastIndexOf('.')), // remove file ext
                        script);

                // Find statements in rest of definition
                String subscript = script.substring(firstLine.length());

                // Text before the first DELIMITER splits on ;. Each DELIMITER sets the token after
                // it (e.g. $$, or ; again) for the group that follows. The group "$$\nBEGIN ...; END$$"
                // then splits into one statement, with its inner ; kept.
                String delimiter = Pattern.quote(";"), // default delimiter
                        groupCommands[] = subscript.split("\\s*(DELIMITER|delimiter)\\s+");
                for (int i = 0; i < groupCommands.length; i++) {
                    if (i > 0) {
                        // The group still begins with its delimiter token, so the first piece of
                        // the split is blank and is dropped by the filter. Only the spellings
                        // "DELIMITER" and "delimiter" start a group.
                        delimiter = Pattern.quote(groupCommands[i].split("\\s+|\r?\n\r?")[0]);
                    }
                    // Pieces are not trimmed, so each statement keeps its surrounding whitespace
                    // and newlines.
                    Arrays.stream(groupCommands[i].split(delimiter))
                            .filter(StringUtils::isNotBlank)
                            .forEachOrdered(scriptInfo::addExecuteStatement);
                }

                return scriptInfo;
            }
            catch (NumberFormatException ex) {
                logger.log(Level.WARNING, "Can't extract version for script:{0}", filename);
            }
            catch (Exception ex) {
                // Also catches the empty-file case, where lines[0] is "" and indexing [1] fails.
                logger.log(Level.WARNING, "Can't parse script [" + filename + "] to executabe staments", ex);
            }
            return EMPTY;
        }

        /**
         * Decoded as UTF-8. On a read error it returns "", which then fails version parsing, so
         * the file becomes EMPTY.
         */
        private static String readFileAsString(org.springframework.core.io.Resource file) {
            try {
                StringWriter writer = new StringWriter();
                try (InputStream in = file.getInputStream()) {
                    IOUtils.copy(in, writer, StandardCharsets.UTF_8);
                }
                return writer.toString();
            }
            catch (IOException e) {
                logger.log(Level.SEVERE, "Can't read data: " + file.getFilename(), e);
                return "";
            }
        }

        public int getVersion() {
            return version;
        }

        public String getName() {
            return name;
        }

        public String getScriptDefinition() {
            return scriptDefinition;
        }

        @Override
        public String toString() {
            // Used by the deploy log messages; it lists every statement between separator lines.
            return "Name: " + name + "\nVersion: " + version + "\nThere are " + executableStatements.size() + " statements: "
                    + executableStatements.stream().collect(Collectors.joining("\n------------------------------------------------------------------\n", "[", "]"));
        }

        public void addExecuteStatement(String statement) {
            executableStatements.add(statement);
        }

        public List<String> getExecutableStatements() {
            return Collections.unmodifiableList(executableStatements);
        }

        public boolean isValid() {
            // A version of 0 is accepted as long as there are statements. A negative parsed
            // version, such as "-1", is rejected.
            return version >= 0 && !executableStatements.isEmpty();
        }
    }

}
