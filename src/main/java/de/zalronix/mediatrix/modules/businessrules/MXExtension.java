package de.zalronix.mediatrix.modules.businessrules;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kennzeichnet eine Server-Extension; prefix ist der Praefix ihrer Remote-Methoden (z.B. "tko" fuer tko_...).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MXExtension {

    String prefix();
}
