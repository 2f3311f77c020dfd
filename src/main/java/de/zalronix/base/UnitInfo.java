package de.zalronix.base;

import javax.servlet.http.HttpServletRequest;

import de.zalronix.mediatrix.modules.tools.logger.Log;

/**
 * The unit a thread works for: the unit (settings, database), the text engine's unit, the request
 * being served and the operator.
 */
public class UnitInfo {

    private String mxUnitName = Global.DEFAULT_MANDANT_NAME;

    private String cxUnitName = Global.DEFAULT_MANDANT_NAME;

    private HttpServletRequest httpRequest;

    private int operatorId;

    UnitInfo copy() {
        UnitInfo copy = new UnitInfo();
        copy.mxUnitName = mxUnitName;
        copy.cxUnitName = cxUnitName;
        copy.httpRequest = httpRequest;
        copy.operatorId = operatorId;
        return copy;
    }

    /** Blank means the default unit; a name must be a plain folder name of an existing unit. */
    private static String checkUnitName(String unitName) {
        String name = unitName == null ? "" : unitName.trim();
        if (name.length() == 0) {
            return Global.DEFAULT_MANDANT_NAME;
        }
        if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.startsWith(".")) {
            throw new UnitInitializationException("Invalid unit name: " + unitName);
        }
        if (!Global.unitExists(name)) {
            throw new UnitInitializationException("Unknown unit: " + name);
        }
        return name;
    }

    /** Sets the unit (and the text engine's unit to the same); returns the name in use. */
    public String setUnitName(String unitName) {
        String name = checkUnitName(unitName);
        mxUnitName = name;
        cxUnitName = name;
        return name;
    }

    /** Like {@link #setUnitName(String)}; an unusable name is logged and the unit stays as it was. */
    public void setUnitNameIgnoreException(String unitName) {
        try {
            setUnitName(unitName);
        } catch (UnitInitializationException e) {
            Log.logwarn(e.getMessage());
        }
    }

    /** Sets the unit only, keeping the text engine's unit. */
    public String setMXUnitName(String unitName) {
        mxUnitName = checkUnitName(unitName);
        return mxUnitName;
    }

    /** Sets the text engine's unit; blank means the same as the unit. */
    public String setCxUnitName(String unitName) {
        cxUnitName = unitName == null || unitName.trim().length() == 0 ? mxUnitName : unitName.trim();
        return cxUnitName;
    }

    public String getUnitName() {
        return mxUnitName;
    }

    public String getMXUnitName() {
        return mxUnitName;
    }

    public String getCXUnitName() {
        return cxUnitName;
    }

    /** The text engine's project (master) of this unit, setting contex.projectname; empty if none. */
    public String getCxProjectName() {
        return Global.getProperty("contex.projectname", "");
    }

    public HttpServletRequest getHttpRequest() {
        return httpRequest;
    }

    public void setHttpRequest(HttpServletRequest httpRequest) {
        this.httpRequest = httpRequest;
    }

    public void setOperatorId(int operatorId) {
        this.operatorId = operatorId;
    }
}
