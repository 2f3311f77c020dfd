package de.zalronix.mediatrix.modules.businessrules;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kennzeichnet ein Routing-Modell; die RoutingModelRegistry findet es darueber im Classpath.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MXRoutingModel {
}
