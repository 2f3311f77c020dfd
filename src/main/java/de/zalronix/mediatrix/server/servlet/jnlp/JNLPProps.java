/*
 * Enums for JNLP attribute values, each constant carrying the exact text written into the
 * descriptor.
 */
package de.zalronix.mediatrix.server.servlet.jnlp;

public class JNLPProps {

    public enum DownloadType {
	LAZY("lazy"), EAGER("eager"), PROGRESS("progress");

	private final String value;

	private DownloadType(String value) {
	    this.value = value;
	}

	public String getDownlaodMethod() {
	    return value;
	}
    }

    public enum JNLPSpec {
	/**
	 * getSpec gives only the number; a trailing + is added by the caller.
	 */
	SPEC_6_0("6.0"), SPEC_1_5("1.5"), SPEC_1_0("1.0");

	private final String spec;

	private JNLPSpec(String spec) {
	    this.spec = spec;
	}

	public final String getSpec() {
	    return spec;
	}

    }

}
