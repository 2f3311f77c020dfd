package de.zalronix.mediatrix.api.interfaces;

import de.zalronix.mediatrix.data.Operator;

import javax.naming.directory.Attributes;

/** Hook of the Active Directory synchronisation: fills an operator from the directory entry's attributes. */
public interface ISyncADUsers {

    /** Called for a newly created operator (and once with null arguments before the run). */
    void fillNewOperator(Attributes attributes, Operator operator);

    /** Called for an operator that already exists. */
    void updateOperaor(Attributes attributes, Operator operator);
}
