package de.zalronix.mediatrix.modules.tools.sslp;

import java.util.ArrayList;
import java.util.List;

/**
 * A command of the LServer protocol: a name and its typed parameters.
 */
public class LCmd {
	private final String name;

	private final List<LCmdParam> params = new ArrayList<LCmdParam>();

	public LCmd(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addParam(LCmdParam param) {
		params.add(param);
	}

	public List<LCmdParam> getParams() {
		return params;
	}
}
