package de.zalronix.mediatrix.modules.businessrules;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kennzeichnet eine Client-Extension; prefix ist der Praefix der Remote-Methoden ihrer Server-Extension.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MXClientExtension {

    String prefix();
}
