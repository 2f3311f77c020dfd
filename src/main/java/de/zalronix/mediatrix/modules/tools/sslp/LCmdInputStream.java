/*
 * Reads commands field by field in the order LCmdOutputStream writes them, all through
 * LInputStream's decoding. Each readCommand call consumes exactly one command from the shared
 * stream.
 */
package de.zalronix.mediatrix.modules.tools.sslp;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the LCmd objects that LCmdOutputStream writes.
 */
public class LCmdInputStream {
	private final DataInputStream input;

	public LCmdInputStream(InputStream in) {
		input = new DataInputStream(new LInputStream(in));
	}

	/**
	 * @return the next command, or null when the peer has closed the stream
	 */
	public LCmd readCommand() throws IOException {
		String name;
		try {
			// A clean end of stream counts only before a name. An EOF inside the count or the
			// parameters is not caught and reaches the caller as an exception.
			name = input.readUTF();
		} catch (EOFException eof) {
			return null;
		}
		LCmd cmd = new LCmd(name);
		int count = input.readInt();
		for (int i = 0; i < count; i++) {
			int type = input.readInt();
			switch (type) {
			case LCmdParam.STRING:
				cmd.addParam(new LCmdParam(input.readUTF()));
				break;
			case LCmdParam.INTEGER:
				cmd.addParam(new LCmdParam(input.readInt()));
				break;
			case LCmdParam.DOUBLE:
				cmd.addParam(new LCmdParam(input.readDouble()));
				break;
			case LCmdParam.LONG:
				cmd.addParam(new LCmdParam(input.readLong()));
				break;
			case LCmdParam.BOOLEAN:
				cmd.addParam(new LCmdParam(input.readBoolean()));
				break;
			default:
				throw new IOException("unknown parameter type " + type);
			}
		}
		return cmd;
	}
}
