package de.zalronix.mediatrix.modules.businessrules;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kennzeichnet eine Extension, die einen Medienkanal (soziales Netzwerk) anbindet.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MXMediaChannel {
}
