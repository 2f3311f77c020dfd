/*
 * Compiles a rule's source text with the JDK compiler entirely in memory. The source is served
 * from a string, and each class file the compiler writes goes into its own byte buffer. The file
 * name comes from the package declaration and the first public type. The class path joins the
 * JVM's path with Global's before the task runs. The caller gets one byte array per generated
 * class, nested classes included.
 */
package de.zalronix.mediatrix.modules.businessrules.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import de.zalronix.base.Global;
import de.zalronix.mediatrix.data.rule.Rule;

/**
 * Uebersetzt den Quelltext einer Business-Rule im Speicher; Klassenpfad ist der der JVM und
 * Global.getClassPath().
 */
public class RuleCompiler {

    /**
     * MULTILINE lets ^ match at the start of any line, so a package declaration below leading
     * comment lines is still found; the first match is used.
     */
    private static final Pattern PACKAGE = Pattern.compile("^\\s*package\\s+([\\w.]+)\\s*;", Pattern.MULTILINE);
    /**
     * Matches the first public type declaration and allows abstract or final before class,
     * interface or enum; for example "public final class Foo" yields Foo.
     */
    private static final Pattern PUBLIC_TYPE = Pattern.compile("public\\s+(?:(?:abstract|final)\\s+)*(?:class|interface|enum)\\s+(\\w+)");

    private final Rule rule;

    public RuleCompiler(Rule rule) {
        this.rule = rule;
    }

    /**
     * @param out nimmt die Meldungen des Compilers auf
     * @return die Klassendateien; leer, wenn die Uebersetzung fehlschlaegt
     */
    public List<byte[]> compile(PrintWriter out) throws Exception {
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        // ToolProvider returns null on a runtime that has no compiler, so compile fails here
        // before the rule is read.
        if (compiler == null) {
            throw new IllegalStateException("No Java compiler available (a JDK is needed to compile rules)");
        }
        final String code = rule.getCode();
        String className = rule.getName();
        // javac requires a public type to be in a file of the same name, so the name is taken from
        // the code; the rule name is used only when no public type matches.
        Matcher t = PUBLIC_TYPE.matcher(code);
        if (t.find()) {
            className = t.group(1);
        }
        Matcher p = PACKAGE.matcher(code);
        // Example: "package a.b;" together with "public class Foo" gives "a/b/Foo.java", and
        // without a package the result is just "Foo.java".
        String fileName = (p.find() ? p.group(1).replace('.', '/') + "/" : "") + className + ".java";

        JavaFileObject source = new SimpleJavaFileObject(URI.create("string:///" + fileName), JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return code;
            }
        };
        final List<ByteArrayOutputStream> outputs = new ArrayList<ByteArrayOutputStream>();
        StandardJavaFileManager standard = compiler.getStandardFileManager(null, null, null);
        JavaFileManager manager = new ForwardingJavaFileManager<StandardJavaFileManager>(standard) {
            @Override
            public JavaFileObject getJavaFileForOutput(Location location, String name, JavaFileObject.Kind kind,
                    FileObject sibling) throws IOException {
                // This is called once per generated class, so nested and helper classes each add a
                // buffer, in the order the compiler writes them.
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                outputs.add(bytes);
                return new SimpleJavaFileObject(URI.create("mem:///" + name.replace('.', '/') + kind.extension), kind) {
                    @Override
                    public OutputStream openOutputStream() {
                        return bytes;
                    }
                };
            }
        };
        // Rules compile against the running application's class path plus Global's extra path,
        // joined with the platform separator; a blank global path is ignored.
        String classPath = System.getProperty("java.class.path", "");
        String globalPath = Global.getClassPath();
        if (globalPath != null && globalPath.trim().length() > 0) {
            classPath = classPath.isEmpty() ? globalPath : classPath + File.pathSeparator + globalPath;
        }
        List<String> options = Arrays.asList("-classpath", classPath, "-encoding", "UTF-8");
        // call() returns only when compilation has finished and yields false on any error; in that
        // case the buffers already filled are not returned.
        boolean ok = compiler.getTask(out, manager, null, options, null, Arrays.asList(source)).call();
        // The buffers stay usable after close because outputs still holds them.
        manager.close();
        List<byte[]> result = new ArrayList<byte[]>();
        if (ok) {
            for (ByteArrayOutputStream bytes : outputs) {
                result.add(bytes.toByteArray());
            }
        }
        out.flush();
        return result;
    }
}
