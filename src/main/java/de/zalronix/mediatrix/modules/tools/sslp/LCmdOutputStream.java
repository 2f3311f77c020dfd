package de.zalronix.mediatrix.modules.tools.sslp;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes LCmd objects through the LOutputStream wire encoding: the name (UTF), the number of
 * parameters, then each parameter as its type and value.
 */
public class LCmdOutputStream {
	private final DataOutputStream output;

	public LCmdOutputStream(OutputStream out) {
		output = new DataOutputStream(new LOutputStream(out));
	}

	public void writeCmd(LCmd cmd) throws IOException {
		output.writeUTF(cmd.getName());
		output.writeInt(cmd.getParams().size());
		for (LCmdParam param : cmd.getParams()) {
			output.writeInt(param.getType());
			switch (param.getType()) {
			case LCmdParam.STRING:
				output.writeUTF(param.getString());
				break;
			case LCmdParam.INTEGER:
				output.writeInt(param.getInteger());
				break;
			case LCmdParam.DOUBLE:
				output.writeDouble(param.getDouble());
				break;
			case LCmdParam.LONG:
				output.writeLong(param.getLong());
				break;
			case LCmdParam.BOOLEAN:
				output.writeBoolean(param.getBoolean());
				break;
			default:
				throw new IOException("unknown parameter type " + param.getType());
			}
		}
		output.flush();
	}
}
