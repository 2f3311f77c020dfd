/* Stand-in for the validation library (outside code): the validation context of a Spring application context. */
package de.zalronix.validation.support;

import de.zalronix.validation.annotations.ValidationResource;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;

/**
 * Loads validation resources from the class path, knows the classes annotated with
 * {@link ValidationResource} (found under the package {@code de.zalronix}) by their resource, and
 * hands itself to the beans of its application context that are {@link ValidationContextAware}.
 */
public class DefaultValidationContext extends DefaultResourceLoader implements ValidationContext, BeanPostProcessor {

    private static final String SCANNED_PACKAGE = "de.zalronix";

    private final Properties properties = new Properties();

    private Map<String, ValidationResource> annotatedResources;

    public void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    /** The resources of all annotated classes. */
    public Set<String> getAnnotatedResourceNames() {
        return getAnnotatedResources().keySet();
    }

    /** The annotation declaring this resource, or null. */
    public ValidationResource getValidationResource(String resource) {
        return getAnnotatedResources().get(resource);
    }

    private synchronized Map<String, ValidationResource> getAnnotatedResources() {
        if (annotatedResources == null) {
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
            scanner.setResourceLoader(this);
            scanner.addIncludeFilter(new AnnotationTypeFilter(ValidationResource.class));
            Map<String, ValidationResource> found = new TreeMap<String, ValidationResource>();
            for (BeanDefinition candidate : scanner.findCandidateComponents(SCANNED_PACKAGE)) {
                try {
                    Class<?> type = ClassUtils.forName(candidate.getBeanClassName(), getClassLoader());
                    ValidationResource annotation = type.getAnnotation(ValidationResource.class);
                    found.put(annotation.resource(), annotation);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("cannot load " + candidate.getBeanClassName(), e);
                }
            }
            annotatedResources = Collections.unmodifiableMap(found);
        }
        return annotatedResources;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) {
        if (bean instanceof ValidationContextAware) {
            ((ValidationContextAware) bean).setValidationContext(this);
        }
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        return bean;
    }
}
