package de.zalronix.mediatrix.modules.tools.sslp;

import de.zalronix.mediatrix.modules.tools.logger.Log;

/**
 * Answers the commands of one peer. Nothing is granted: every request gets a refusal, a reply of
 * the same name with the single parameter false.
 */
public class LCmdInterpreter {
	private final String peer;

	public LCmdInterpreter(String peer) {
		this.peer = peer;
	}

	public LCmd interpret(LCmd cmd) {
		Log.message("LServer: request " + cmd.getName() + " from " + peer + " refused");
		LCmd reply = new LCmd(cmd.getName());
		reply.addParam(new LCmdParam(false));
		return reply;
	}
}
