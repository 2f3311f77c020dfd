/* Stand-in for the validation library (outside code): where validation resources are loaded from. */
package de.zalronix.validation.support;

import org.springframework.core.io.ResourceLoader;

/** Loads validation resources; properties tell it for what (e.g. which subproject) to load them. */
public interface ValidationContext extends ResourceLoader {

    void setProperty(String key, String value);
}
