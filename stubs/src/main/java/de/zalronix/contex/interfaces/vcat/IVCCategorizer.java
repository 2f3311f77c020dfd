/* Stand-in for the outside text-analysis engine. */
package de.zalronix.contex.interfaces.vcat;

/** Categorises documents by form type (document type). */
public interface IVCCategorizer {

    /** Brings the form types of the master up to date with the stored document descriptors. */
    void synchronize(long master) throws Exception;
}
