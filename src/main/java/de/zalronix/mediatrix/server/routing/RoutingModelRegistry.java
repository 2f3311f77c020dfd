/*
 * Finds, once per JVM, every class annotated with MXRoutingModel under the program's base package.
 * It instantiates each one through its no-argument constructor and files it by its routing id.
 * getInstance creates the registry lazily under a lock. After that the map is only read, through
 * getRegisteredModel.
 */
package de.zalronix.mediatrix.server.routing;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.core.type.filter.TypeFilter;

import de.zalronix.mediatrix.api.interfaces.routing.RoutingModel;
import de.zalronix.mediatrix.modules.businessrules.MXRoutingModel;
import de.zalronix.mediatrix.modules.businessrules.SimpleClassFinder;
import de.zalronix.mediatrix.modules.tools.logger.Log;

/**
 * Verzeichnis der Routing-Modelle (mit @MXRoutingModel gekennzeichnete Klassen), nach ihrer
 * Routing-Id.
 */
public final class RoutingModelRegistry {

    private static RoutingModelRegistry instance;

    /**
     * Filled only in the constructor; with duplicate routing ids, the model put last replaces the
     * earlier one, in the order the finder returns them.
     */
    private final Map<Integer, RoutingModel> models = new HashMap<Integer, RoutingModel>();

    private RoutingModelRegistry() {
        ClassLoader loader = RoutingModelRegistry.class.getClassLoader();
        SimpleClassFinder finder = new SimpleClassFinder.Builder(new String[] { "/de/zalronix/mediatrix" })
                .addIncludeTypeFilter(new TypeFilter[] { new AnnotationTypeFilter(MXRoutingModel.class) })
                .withClassLoader(loader).build();
        for (BeanDefinition bd : finder.findBeanDefinitions()) {
            try {
                // A class without a public no-argument constructor, or one that is not a
                // RoutingModel, throws here. It is logged and skipped, and the scan continues with
                // the next class.
                RoutingModel model = (RoutingModel) loader.loadClass(bd.getBeanClassName()).newInstance();
                models.put(Integer.valueOf(model.getRoutingId()), model);
                Log.debug("RM%> registered routing model " + model.getName() + " (" + model.getRoutingId() + ")");
            } catch (Exception e) {
                Log.exception(e);
            }
        }
    }

    /**
     * synchronized ensures concurrent first callers get the one instance, so the classpath scan
     * runs only once.
     */
    public static synchronized RoutingModelRegistry getInstance() {
        if (instance == null) {
            instance = new RoutingModelRegistry();
        }
        return instance;
    }

    /** @return das Modell zur Routing-Id oder null, wenn keines registriert ist */
    public RoutingModel getRegisteredModel(int routingId) {
        return models.get(Integer.valueOf(routingId));
    }
}
