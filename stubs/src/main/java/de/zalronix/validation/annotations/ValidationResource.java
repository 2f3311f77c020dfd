/* Stand-in for the validation library (outside code): declares a validation resource of a class. */
package de.zalronix.validation.annotations;

import de.zalronix.validation.editor.ValidationResourceEditor;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The annotated class is configured by the resource {@link #resource()}, edited by {@link #editorClass()}. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ValidationResource {

    String name();

    /** Path of the resource; it also names the resource. */
    String resource();

    Class<? extends ValidationResourceEditor> editorClass();

    /** File-name suffix offered when a file is chosen for the resource; empty for any. */
    String suffix() default "";
}
