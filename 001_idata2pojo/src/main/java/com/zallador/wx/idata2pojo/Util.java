/*
 * Escapes characters that cannot appear in Java identifiers into readable tokens and back, and
 * compiles generated sources. Each INSTRUCTIONS row drives all three string helpers, which apply
 * the rows in table order with String.replaceAll.
 */
package com.zallador.wx.idata2pojo;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;
import javax.tools.ToolProvider;

/**
 * Contains static helper methods.
 */
public class Util {

    /**
     * Column indexes into each INSTRUCTIONS row: the literal character, the regex matching it, and
     * the token that replaces it.
     */
    private static final int ORIGINAL = 0;
    private static final int MATCHER = 1;
    private static final int REPLACEMENT = 2;

    /**
     * Tokens use only uppercase letters and underscores, so no later row alters an earlier token
     * and decoding needs no regex escaping.
     */
    private static final String[][] INSTRUCTIONS = {
            { "*", "\\*", "__STAR__" },
            {" ", " ","__SPACE__"},
            {"@", "@", "__AMPERSAND__"},
            {"'", "'", "__SINGLEQUOTE__"},
            { "\"", "\"", "__QUOTE__" },
            {"-", "-", "__DASH__"},
            { ">", "\\>", "__GT__" },
            { "<", "\\<", "__LT__" },
            { ")", "\\)", "__RIGHTBRACE__" },
            { "(", "\\(", "__LEFTBRACE__" },
            { ";", ";", "__SEMICOLON__" },
            { ":", ":", "__COLON__" },
            { ",", ",", "__COMMA__" },
            { "\\\\", "\\\\", "__BACKSLASH__" },
            { "/", "/", "__SLASH__" },
            { "\u00a7", "\u00a7", "__PARAGRAPH__" },
            {"%", "%", "__PERCENT__"},
            {"#", "#", "__HASH__"},
            {"+", "\\+", "__PLUS__"},
            {"?", "\\?", "__QUESTIONMARK__"},
            {"!", "!", "__EXCLAMATIONMARK__"},
            {".", "\\.", "__DOT__"},
            {"|", "\\|", "__PIPE__"}
    };

    public static String replaceForbiddenCharacters(String string) {
        return replaceForbiddenCharacters(string, false);
    }

    /**
     * With fullyQualified set, the dot row is skipped so package separators survive: "a.my-type"
     * becomes "a.my__DASH__type".
     */
    public static String replaceForbiddenCharacters(String string, boolean fullyQualified) {
        for (String[] instruction : INSTRUCTIONS) {
            if (!(fullyQualified && ".".equals(instruction[ORIGINAL]))) {
                string = string.replaceAll(instruction[MATCHER], instruction[REPLACEMENT]);
            }
        }
        return string;
    }

    /**
     * Drops matched characters without leaving a token, e.g. "my-field" becomes "myfield", which
     * cannot be decoded back.
     */
    public static String removeForbiddenCharactersForReadability(String string) {
        for(String[] instruction : INSTRUCTIONS) {
            string = string.replaceAll(instruction[MATCHER], "");
        }
        return string;
    }

    /**
     * Each token is replaced by its row's ORIGINAL, so "__DOT__" yields ".".
     */
    public static String decodeReplacements(String string) {
        for(String[] instruction : INSTRUCTIONS) {
            string = string.replaceAll(instruction[REPLACEMENT], instruction[ORIGINAL]);
        }
        return string;
    }

    /**
     * Compiles the sources with the JDK system compiler into a "bin" folder under the working
     * directory. The outcome is reported only by printing every collected diagnostic, warnings
     * included, before the file manager is closed.
     */
    public static void compile(List<File> sourceFiles) throws IOException {
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();

        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        StandardJavaFileManager fileManager = compiler.getStandardFileManager(diagnostics,null,null);

        Iterable<? extends JavaFileObject> compilationUnits = fileManager.getJavaFileObjectsFromFiles(sourceFiles);
        fileManager.setLocation(StandardLocation.CLASS_OUTPUT, Arrays.asList(new File("bin")));

        JavaCompiler.CompilationTask task = compiler.getTask(null, fileManager, diagnostics, null, null, compilationUnits);
        task.call();

        for (Diagnostic<?> diagnostic : diagnostics.getDiagnostics()) {
            System.out.format("Error on line %d in %s%n %s",
                    diagnostic.getLineNumber(),
                    diagnostic.getSource(),
                    diagnostic.getMessage(null)
            );
        }
        fileManager.close();
    }
}
