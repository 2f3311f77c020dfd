package de.zalronix.mediatrix.api.interfaces;

/** The engine that assigns a filter to an incoming question; handed to the filters' results. */
public interface IFilterEngine {
}
