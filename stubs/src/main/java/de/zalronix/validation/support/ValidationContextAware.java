/* Stand-in for the validation library (outside code): a bean that is given the validation context. */
package de.zalronix.validation.support;

/** A bean that the validation context hands itself to when the bean is created. */
public interface ValidationContextAware {

    void setValidationContext(ValidationContext validationContext);
}
