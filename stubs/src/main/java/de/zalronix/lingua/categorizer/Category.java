/* Stand-in for the language-analysis library of the text-analysis engine (outside code): a category found for a document. */
package de.zalronix.lingua.categorizer;

import java.io.Serializable;

/** A category path with the probability the categorizer gave it. */
public class Category implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final double probability;

    public Category(String name, double probability) {
        this.name = name;
        this.probability = probability;
    }

    public String getName() {
        return name;
    }

    public double getProbability() {
        return probability;
    }
}
