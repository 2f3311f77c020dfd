/*
 * Single entry point for text-object importers, where start runs the whole import.
 */
package de.zalronix.mediatrix.modules.tools.imports.textobject;

public interface IImportTextobject
{
    public void start() throws Exception;
}
