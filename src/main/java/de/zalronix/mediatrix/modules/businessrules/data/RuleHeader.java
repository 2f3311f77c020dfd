package de.zalronix.mediatrix.modules.businessrules.data;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Beschreibt eine Methode einer Regel-Schnittstelle für den Regeleditor: Dokumentation und Namen der Parameter. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RuleHeader {
    String documentation();

    String[] params();
}
