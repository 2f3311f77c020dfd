package de.zalronix.mediatrix.api.interfaces.businessrules.client;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a business-rule interface: the name it is listed under and whether it runs on the server. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BRAnnotation {

    String displayName();

    boolean isServer();
}
