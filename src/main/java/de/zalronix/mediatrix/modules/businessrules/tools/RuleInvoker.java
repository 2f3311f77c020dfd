/*
 * Turns a rule's stored class bytes into loaded classes and calls a method of the rule class by
 * reflection. getRuleClass defines the bytes through a new RuleClassLoader, picks the rule class
 * and caches it per id and build time. findMethod, or getMethod when types are given, selects the
 * method, and invoke runs it statically or on a new instance. The cache is the only shared state,
 * and every access to it holds its lock.
 */
package de.zalronix.mediatrix.modules.businessrules.tools;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.zalronix.mediatrix.data.rule.Rule;

/**
 * Laedt die uebersetzten Klassen einer Business-Rule und ruft Methoden der Regelklasse auf. Die
 * Regelklassen werden je Regel (Id und Build-Zeit) zwischengespeichert.
 */
public final class RuleInvoker {

    /**
     * Maps one build of a rule to its chosen class; a rebuilt rule gets a new key, while entries
     * for older builds stay until flushClassCache.
     */
    private static final Map<String, Class<?>> CLASS_CACHE = new HashMap<String, Class<?>>();

    private RuleInvoker() {
    }

    /** Verwirft alle geladenen Regelklassen, z.B. nach dem Speichern einer Regel. */
    public static void flushClassCache() {
        synchronized (CLASS_CACHE) {
            CLASS_CACHE.clear();
        }
    }

    /**
     * Ruft die Methode mit passenden Argumenttypen auf einer neuen Instanz der Regelklasse auf.
     * @return das Ergebnis der Methode; null, wenn rule null ist
     */
    public static Object invokeExtensionRule(Rule rule, String methodName, Object[] args) throws Exception {
        // A null rule gives null before any class is loaded or cached.
        if (rule == null) {
            return null;
        }
        Class<?> c = getRuleClass(rule);
        // The method is chosen by the runtime types of args, so a null argument matches any
        // reference parameter.
        Method m = findMethod(c, methodName, args);
        if (m == null) {
            throw new NoSuchMethodException(c.getName() + "." + methodName);
        }
        return invoke(c, m, args);
    }

    /** Wie oben, die Methode wird ueber die angegebenen Parametertypen bestimmt. */
    public static Object invokeExtensionRule(Rule rule, String methodName, Object[] args, Class<?>[] types)
            throws Exception {
        if (rule == null) {
            return null;
        }
        Class<?> c = getRuleClass(rule);
        // getMethod needs the exact public parameter types and throws NoSuchMethodException itself
        // when none match.
        return invoke(c, c.getMethod(methodName, types), args);
    }

    private static Object invoke(Class<?> c, Method m, Object[] args) throws Exception {
        // Every non-static call builds a fresh instance through the no-argument constructor, so
        // field values do not survive between calls.
        Object target = Modifier.isStatic(m.getModifiers()) ? null : c.newInstance();
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            // Exceptions thrown by the rule are rethrown unwrapped; errors stay wrapped in the
            // InvocationTargetException.
            if (t instanceof Exception) {
                throw (Exception) t;
            }
            throw e;
        }
    }

    private static Method findMethod(Class<?> c, String name, Object[] args) {
        for (Method m : c.getMethods()) {
            // getMethods covers public methods, inherited ones included, in no fixed order, so
            // when two overloads both fit, which one is taken is not defined.
            if (!m.getName().equals(name) || m.getParameterTypes().length != args.length) {
                continue;
            }
            Class<?>[] types = m.getParameterTypes();
            boolean fits = true;
            for (int i = 0; i < types.length && fits; i++) {
                fits = fits(types[i], args[i]);
            }
            if (fits) {
                return m;
            }
        }
        return null;
    }

    private static boolean fits(Class<?> type, Object arg) {
        if (arg == null) {
            // Null fits any reference parameter but no primitive one, because it cannot be
            // unboxed.
            return !type.isPrimitive();
        }
        if (type.isPrimitive()) {
            // A primitive parameter needs its exact wrapper: an Integer fits int but not long, so
            // callers must box values to the type the rule declares.
            return (type == int.class && arg instanceof Integer) || (type == long.class && arg instanceof Long)
                    || (type == boolean.class && arg instanceof Boolean) || (type == double.class && arg instanceof Double)
                    || (type == float.class && arg instanceof Float) || (type == short.class && arg instanceof Short)
                    || (type == byte.class && arg instanceof Byte) || (type == char.class && arg instanceof Character);
        }
        // For reference types the check accepts subclasses and implementations.
        return type.isInstance(arg);
    }

    /**
     * Die Regelklasse ist die Klasse der Regel, die das Rule-Interface (getInterfaceName) umsetzt,
     * sonst die mit dem Namen der Regel.
     */
    private static Class<?> getRuleClass(Rule rule) throws ClassNotFoundException {
        // Example: id 42 with build time 5 gives the key "42_5".
        String key = rule.getId() + "_" + rule.getBuildTime();
        synchronized (CLASS_CACHE) {
            Class<?> c = CLASS_CACHE.get(key);
            if (c == null) {
                // Each cache miss uses a new loader, so every build of a rule has its own class
                // namespace and classes of different builds never clash.
                RuleClassLoader loader = new RuleClassLoader(rule.getData());
                for (Class<?> candidate : loader.getDefined()) {
                    // First choice is the first concrete class, in definition order, that
                    // implements the rule's interface directly or through super-interfaces or
                    // superclasses.
                    if (!Modifier.isAbstract(candidate.getModifiers()) && implementsInterface(candidate, rule.getInterfaceName())) {
                        c = candidate;
                        break;
                    }
                }
                // The fallback is a class whose simple or fully qualified name equals the rule
                // name, whether abstract or not.
                if (c == null) {
                    for (Class<?> candidate : loader.getDefined()) {
                        if (candidate.getSimpleName().equals(rule.getName()) || candidate.getName().equals(rule.getName())) {
                            c = candidate;
                            break;
                        }
                    }
                }
                if (c == null) {
                    throw new ClassNotFoundException("No class for rule " + rule.getName());
                }
                // Only found classes are cached, so a failed lookup runs again on the next call
                // with a new loader.
                CLASS_CACHE.put(key, c);
            }
            return c;
        }
    }

    private static boolean implementsInterface(Class<?> c, String interfaceName) {
        // Walks the superclass chain and recurses into each interface's super-interfaces,
        // comparing fully qualified names.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Class<?> i : k.getInterfaces()) {
                if (i.getName().equals(interfaceName) || implementsInterface(i, interfaceName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Definiert die Klassen einer Regel; was von noch nicht definierten Klassen abhaengt, folgt spaeter. */
    private static class RuleClassLoader extends ClassLoader {

        /**
         * Holds the classes in definition order, which depends on how many rounds each class
         * needed.
         */
        private final List<Class<?>> defined = new ArrayList<Class<?>>();

        RuleClassLoader(List<byte[]> classes) {
            // The parent is RuleInvoker's loader, so rules see the application classes; names not
            // found there fall through to findClass below.
            super(RuleInvoker.class.getClassLoader());
            // The copy keeps removals away from the caller's list, and null counts as no classes.
            List<byte[]> open = new ArrayList<byte[]>(classes == null ? new ArrayList<byte[]>() : classes);
            boolean progress = true;
            // Rounds repeat as long as the last round defined at least one class. Example: [Sub
            // extends Base, Base] fails Sub and defines Base in round one, then defines Sub in
            // round two. Bytes that never succeed are left undefined without an error.
            while (!open.isEmpty() && progress) {
                progress = false;
                for (int i = 0; i < open.size(); i++) {
                    byte[] b = open.get(i);
                    try {
                        // A null name lets the class file supply its own name; errors other than
                        // NoClassDefFoundError, such as a malformed class file, propagate out of
                        // the constructor.
                        defined.add(defineClass(null, b, 0, b.length));
                        // The i-- keeps the index on the element that moved into the removed slot.
                        open.remove(i--);
                        progress = true;
                    } catch (NoClassDefFoundError e) {
                        // superclass or interface of the rule not defined yet
                    }
                }
            }
        }

        List<Class<?>> getDefined() {
            return defined;
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            // Resolves references among the rule's own classes, including those defined in earlier
            // rounds.
            for (Class<?> c : defined) {
                if (c.getName().equals(name)) {
                    return c;
                }
            }
            throw new ClassNotFoundException(name);
        }
    }
}
