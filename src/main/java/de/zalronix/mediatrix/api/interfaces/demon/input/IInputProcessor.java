package de.zalronix.mediatrix.api.interfaces.demon.input;

/** A receiving daemon that the input channels register with. */
public interface IInputProcessor {

    void addInputChannel(IInputChannel channel);
}
