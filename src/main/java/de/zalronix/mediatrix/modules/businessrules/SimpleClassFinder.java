/*
 * Wraps Spring's classpath scanner. The Builder collects base paths, type filters and an optional
 * class loader, and findBeanDefinitions then scans each base package with only those filters. With
 * no include filter at all, the scanner (built without default filters) matches nothing.
 */
package de.zalronix.mediatrix.modules.businessrules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.filter.TypeFilter;

/**
 * Sucht konkrete Klassen unter Basis-Pfaden im Classpath, die den Typ-Filtern entsprechen.
 */
public class SimpleClassFinder {

    private final String[] basePackages;
    private final List<TypeFilter> includeFilters;
    private final ClassLoader classLoader;

    private SimpleClassFinder(Builder builder) {
        this.basePackages = builder.basePackages;
        // The finder shares the builder's filter list instead of copying it, so filters added to
        // the builder after build() also apply to this finder.
        this.includeFilters = builder.includeFilters;
        this.classLoader = builder.classLoader;
    }

    /** @return die gefundenen Klassen (getBeanClassName() liefert den Klassennamen) */
    public Set<BeanDefinition> findBeanDefinitions() {
        // A new provider is made on each call with Spring's default component filters off, so only
        // the include filters decide which classes are found.
        ClassPathScanningCandidateComponentProvider provider = new ClassPathScanningCandidateComponentProvider(false);
        if (classLoader != null) {
            // Resources are then resolved through the given loader; without one, the provider
            // keeps its default resource loader.
            provider.setResourceLoader(new PathMatchingResourcePatternResolver(classLoader));
        }
        for (TypeFilter filter : includeFilters) {
            provider.addIncludeFilter(filter);
        }
        // Results of all base packages are merged in the order the packages were given.
        Set<BeanDefinition> result = new LinkedHashSet<BeanDefinition>();
        for (String basePackage : basePackages) {
            result.addAll(provider.findCandidateComponents(basePackage));
        }
        return result;
    }

    /**
     * Each build() call creates a new finder over the same settings.
     */
    public static class Builder {

        private final String[] basePackages;
        private final List<TypeFilter> includeFilters = new ArrayList<TypeFilter>();
        private ClassLoader classLoader;

        /** @param basePaths Pakete als Pfad ("/de/zalronix/x") oder mit Punkten ("de.zalronix.x") */
        public Builder(String[] basePaths) {
            basePackages = new String[basePaths.length];
            for (int i = 0; i < basePaths.length; i++) {
                // Example: "/de/zalronix" becomes ".de.zalronix" and then "de.zalronix" once the
                // leading dots are stripped; dotted names pass through unchanged.
                String p = basePaths[i].replace('/', '.');
                while (p.startsWith(".")) {
                    p = p.substring(1);
                }
                basePackages[i] = p;
            }
        }

        public Builder addIncludeTypeFilter(TypeFilter[] filters) {
            // Filters add up across calls, and a class that matches any one of them is included.
            includeFilters.addAll(Arrays.asList(filters));
            return this;
        }

        public Builder withClassLoader(ClassLoader loader) {
            this.classLoader = loader;
            return this;
        }

        public SimpleClassFinder build() {
            return new SimpleClassFinder(this);
        }
    }
}
