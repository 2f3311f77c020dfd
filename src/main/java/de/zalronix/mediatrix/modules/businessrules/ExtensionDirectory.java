/*
 * Finds the server extension classes once by scanning the de.zalronix packages for @MXExtension
 * types, then keeps one set of fresh instances per unit name. getAndRegisterExtensionRulesByUnit
 * takes the class list from getExtensionClasses and fills the per-unit map.
 * getSocialChannelServerExtensions reads the current unit's set and keeps only the social channel
 * extensions. Both caches are shared by all callers and are touched only inside the two
 * synchronized methods, which lock on the enum instance.
 */
package de.zalronix.mediatrix.modules.businessrules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.core.type.filter.TypeFilter;

import de.zalronix.base.UnitDirectory;
import de.zalronix.mediatrix.api.interfaces.channel.social.ISSocialChannel;
import de.zalronix.mediatrix.api.interfaces.extensions.IMediatrixExtension;
import de.zalronix.mediatrix.modules.tools.logger.Log;

/**
 * Verzeichnis der Server-Extensions: findet die mit @MXExtension gekennzeichneten Klassen im
 * Classpath und haelt je Unit eigene Instanzen.
 */
public enum ExtensionDirectory {

    /**
     * The single constant makes the directory a process-wide singleton, so every unit shares one
     * class list and one map.
     */
    INSTANCE;

    /**
     * Null until the first scan; each reload replaces it as a whole and never changes it in place.
     */
    private List<Class<?>> extensionClasses;

    /**
     * Keyed by unit name; the values are unmodifiable sets, so callers cannot add or remove
     * extensions.
     */
    private final Map<String, Set<IMediatrixExtension>> extensionsByUnit = new HashMap<String, Set<IMediatrixExtension>>();

    private synchronized List<Class<?>> getExtensionClasses(boolean reload) {
        if (extensionClasses == null || reload) {
            List<Class<?>> classes = new ArrayList<Class<?>>();
            ClassLoader loader = ExtensionDirectory.class.getClassLoader();
            // The builder turns the path form "/de/zalronix" into the package "de.zalronix", and
            // only classes carrying @MXExtension pass the filter.
            SimpleClassFinder finder = new SimpleClassFinder.Builder(new String[] { "/de/zalronix" })
                    .addIncludeTypeFilter(new TypeFilter[] { new AnnotationTypeFilter(MXExtension.class) })
                    .withClassLoader(loader).build();
            for (BeanDefinition bd : finder.findBeanDefinitions()) {
                try {
                    Class<?> c = loader.loadClass(bd.getBeanClassName());
                    // Annotated classes that do not implement IMediatrixExtension are skipped
                    // without a log entry, because the later cast to that type would fail.
                    if (IMediatrixExtension.class.isAssignableFrom(c)) {
                        classes.add(c);
                    }
                } catch (ClassNotFoundException e) {
                    Log.exception(e);
                }
            }
            extensionClasses = classes;
        }
        return extensionClasses;
    }

    /**
     * @param unitName die Unit
     * @param reload true: Classpath neu durchsuchen und die Extensions der Unit neu anlegen
     * @return die Extensions der Unit (je Unit einmal angelegt)
     */
    public synchronized Set<IMediatrixExtension> getAndRegisterExtensionRulesByUnit(String unitName, boolean reload) {
        Set<IMediatrixExtension> extensions = extensionsByUnit.get(unitName);
        // A reload rescans the class list before making new instances, but it replaces only this
        // unit's entry; other units keep their instances until they ask with reload themselves.
        if (extensions == null || reload) {
            // LinkedHashSet keeps the order in which the finder returned the classes.
            extensions = new LinkedHashSet<IMediatrixExtension>();
            for (Class<?> c : getExtensionClasses(reload)) {
                try {
                    // Each unit gets its own instances through the no-argument constructor; any
                    // failure, errors included, is logged and that extension is left out of the
                    // set.
                    extensions.add((IMediatrixExtension) c.newInstance());
                } catch (Throwable t) {
                    Log.exceptionThrowable(t);
                }
            }
            extensions = Collections.unmodifiableSet(extensions);
            extensionsByUnit.put(unitName, extensions);
        }
        return extensions;
    }

    /** @return die Extensions der aktuellen Unit, die einen sozialen Medienkanal anbinden */
    public List<ISSocialChannel> getSocialChannelServerExtensions() {
        String unitName = UnitDirectory.getInstance().getUnitInfo().getMXUnitName();
        List<ISSocialChannel> result = new ArrayList<ISSocialChannel>();
        for (IMediatrixExtension ext : getAndRegisterExtensionRulesByUnit(unitName, false)) {
            // Both the interface and the @MXMediaChannel annotation are needed; an ISSocialChannel
            // without the annotation is not returned.
            if (ext instanceof ISSocialChannel && ext.getClass().isAnnotationPresent(MXMediaChannel.class)) {
                result.add((ISSocialChannel) ext);
            }
        }
        return result;
    }
}
