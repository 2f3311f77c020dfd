/* Stand-in for the launcher's class loader of the web container (outside code, package "starter"). */
package starter;

/**
 * The class loader the launcher starts the web application with. Here the web application runs
 * in the loader that loaded this class, so that loader is the one handed out.
 */
public class CatalinaLoader extends ClassLoader {

    private static final CatalinaLoader INSTANCE = new CatalinaLoader(CatalinaLoader.class.getClassLoader());

    private CatalinaLoader(ClassLoader webAppLoader) {
        super(webAppLoader);
    }

    public static CatalinaLoader getInstance() {
        return INSTANCE;
    }

    /** The class loader of the web application. */
    public ClassLoader getLoader() {
        return getParent();
    }
}
