/*
 * Implements IContexDataHandler as a handler that stores nothing and computes nothing. Counts,
 * times and ids come back as 0, averages as 0.0, lists as new empty ArrayLists, per-state tables
 * as long[0][0] and strings as "". Every void method, including enter/leave/wait state, the update
 * methods and the deletes, has an empty body. The class has no instance fields, so results never
 * depend on arguments or on call order. createNewProcess, getStatistics and clearDB are the only
 * methods that build an object or answer true.
 */
package de.zalronix.mediatrix.servicecenterpanel;

import de.zalronix.contex.dba.TransactionException;
import de.zalronix.contex.dbo.designer.Designer_processinfo;
import de.zalronix.contex.dbo.designer.Designer_stateinfo;
import de.zalronix.contex.impl.designer.DesignerStatistics;
import de.zalronix.contex.impl.designer.state.StateResult;
import de.zalronix.contex.interfaces.designerreport.IContexDataHandler;
import de.zalronix.contex.interfaces.designerreport.ProcessWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Client-side data handler whose methods return empty or neutral values.
 */
public class MXClientDataHandler implements IContexDataHandler
{
    /**
     * If instances are serialized, keeping this at 1 lets earlier serialized instances still be
     * read; changing it breaks that.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The handler holds no state, so any number of instances behave the same.
     */
    public MXClientDataHandler()
    {

    }


    /**
     * Reports success for either value of finishedOnly, although nothing is cleared.
     */
    public boolean clearDB(final boolean finishedOnly)
    {
        return true;
    }


    /**
     * All four count overloads ignore type and timestamp and answer 0.
     */
    public long getAllProcessesCount()
    {
        return 0;
    }


    public long getAllProcessesCount(final long timestamp)
    {
        return 0;
    }


    public long getAllProcessesCount(final String type)
    {
        return 0;
    }


    public long getAllProcessesCount(final String type, final long timestamp)
    {
        return 0;
    }


    /**
     * Each average overload answers 0.0 rather than NaN, so the result can be formatted or
     * compared directly.
     */
    public double getAverageProcessTime()
    {
        return 0.0;
    }


    public double getAverageProcessTime(final long timestamp)
    {
        return 0.0;
    }


    public double getAverageProcessTime(final String type)
    {
        return 0.0;
    }


    public double getAverageProcessTime(final String type, final long timestamp)
    {
        return 0.0;
    }


    /**
     * A fresh list is built per call, so a caller that adds to it does not change later results;
     * an unknown processId gives the same empty list.
     */
    public List<Designer_stateinfo> loadStatesfor(final long processId)
    {
        return new ArrayList<Designer_stateinfo>();
    }


    public long getAverageState(final String processTyp, final int stateid)
    {
        return 0;
    }


    /**
     * Records nothing, so later count and time queries still answer 0 after any number of state
     * entries.
     */
    public void enterProcessState(final Designer_processinfo processInfo, final StateResult result, final int stateId,
            final Designer_stateinfo stateInfo)
    {

    }


    public long getErrorProcessesCount()
    {
        return 0;
    }


    public long getErrorProcessesCount(final long timestamp)
    {
        return 0;
    }


    public long getErrorProcessesCount(final String type)
    {
        return 0;
    }


    public long getErrorProcessesCount(final String type, final long timestamp)
    {
        return 0;
    }


    /**
     * Zero rows: a loop over result.length runs 0 times, while reading result[0] throws
     * ArrayIndexOutOfBoundsException.
     */
    public long[][] getErrorProcessesPerState(final String type)
    {
        return new long[0][0];
    }


    public long[][] getErrorProcessesPerState(final String type, final long timestamp)
    {
        return new long[0][0];
    }


    /**
     * Fastest and slowest time overloads answer 0 for any type or timestamp.
     */
    public long getFastestProcessTime()
    {
        return 0;
    }


    public long getFastestProcessTime(final long timestamp)
    {
        return 0;
    }


    public long getFastestProcessTime(final String type)
    {
        return 0;
    }


    public long getFastestProcessTime(final String type, final long timestamp)
    {
        return 0;
    }


    public long getFastestState(final String processTyp, final int stateid)
    {
        return 0;
    }


    public long getFinishedProcessesCount()
    {
        return 0;
    }


    public long getFinishedProcessesCount(final long timestamp)
    {
        return 0;
    }


    public long getFinishedProcessesCount(final String type)
    {
        return 0;
    }


    public long getFinishedProcessesCount(final String type, final long timestamp)
    {
        return 0;
    }


    /**
     * Unlike the other counters this one returns int.
     */
    public int getInstanceCountInState(final String type, final int stateId)
    {
        return 0;
    }


    public long[][] getServiceLevelPerState(final String type)
    {
        return new long[0][0];
    }


    public long[][] getServiceLevelPerState(final String type, final long timestamp)
    {
        return new long[0][0];
    }


    public long getLastEnteredCount(final String processTyp, final int stateid)
    {
        return 0;
    }


    /**
     * Builds a new Designer_processinfo from the three arguments on every call and keeps no
     * reference to it. Two calls with the same processId therefore give two distinct objects, and
     * no count or list reflects either.
     */
    public Designer_processinfo createNewProcess(final String processName, final String processId, final String type)
    {
        return new Designer_processinfo(processName, processId, type);
    }


    public void leaveProcessState(final Designer_processinfo processInfo, final StateResult result, final int stateId,
            final Designer_stateinfo stateInfo)
    {
    }


    /**
     * With no login required, a caller that checks this first never reaches login(), which would
     * answer false anyway.
     */
    public boolean loginRequired()
    {
        return false;
    }


    public boolean login()
    {
        return false;
    }


    /**
     * All ten filter parameters are ignored; for example a limit of 0, or a date range whose start
     * lies after its end, still yields an empty list.
     */
    public List<ProcessWrapper> loadAllProcesses(final long serviceLevel, final String procTyp, final int limit,
            final int duration, final int durationMaxMili, final int minSteps, final long dateFromDate,
            final int dateFromOp, final long dateToDate, final int dateToOp)
    {
        return new ArrayList<ProcessWrapper>();
    }


    public List<ProcessWrapper> loadErrorProcesses(final long serviceLevel, final String procTyp, final int limit,
            final int duration, final int durationMaxMili, final int minSteps, final long dateFromDate,
            final int dateFromOp, final long dateToDate, final int dateToOp)
    {
        return new ArrayList<ProcessWrapper>();
    }


    public List<ProcessWrapper> loadFinishedProcesses(final long serviceLevel, final String procTyp, final int limit,
            final int duration, final int durationMaxMili, final int minSteps, final long dateFromDate,
            final int dateFromOp, final long dateToDate, final int dateToOp)
    {
        return new ArrayList<ProcessWrapper>();
    }


    public List<ProcessWrapper> loadRunningProcesses(final long serviceLevel, final String procTyp, final int limit,
            final int duration, final int durationMaxMili, final int minSteps, final long dateFromDate,
            final int dateFromOp, final long dateToDate, final int dateToOp)
    {
        return new ArrayList<ProcessWrapper>();
    }


    /**
     * Does nothing for any argument, null included.
     */
    public void removeProcessInfo(final Designer_processinfo pi)
    {

    }


    /**
     * The timeNeeded value is discarded, so it never reaches the average, fastest or slowest
     * results.
     */
    public void setResult(final Designer_processinfo pactInfo, final StateResult aResult, final int timeNeeded,
            final Designer_stateinfo acurrentState)
    {

    }


    public void waitProcessState(final Designer_processinfo pinfo, final StateResult aResult, final int timeNeeded,
            final Designer_stateinfo acurrentState)
    {

    }


    public long getSlowestProcessTime(final long timestamp)
    {
        return 0;
    }


    public long getSlowestProcessTime(final String type)
    {
        return 0;
    }


    public long getSlowestProcessTime(final String type, final long timestamp)
    {
        return 0;
    }


    public long getSlowestProcessTime()
    {
        return 0;
    }


    public long getSlowestState(final String processTyp, final int stateid)
    {
        return 0;
    }


    public long getRunCountState(final String processTyp, final int stateid)
    {
        return 0;
    }


    /**
     * Same zero-row shape as the error and service-level tables.
     */
    public long[][] getWaitProcessesPerState(final String type)
    {
        return new long[0][0];
    }


    public long getRunningProcessesCount()
    {
        return 0;
    }


    public long getRunningProcessesCount(final long timestamp)
    {
        return 0;
    }


    public long getRunningProcessesCount(final String processtype)
    {
        return 0;
    }


    public long getRunningProcessesCount(final String processtype, final long timestamp)
    {
        return 0;
    }


    public long getProcessStateCount(final String processTyp)
    {
        return 0;
    }


    public void closeProcess(Designer_processinfo processinfo)
    {

    }


	public List<Long> loadErrorProcessInfoIds(String processType)
	{
	    return new ArrayList<Long>();
	}


	public List<Long> loadRunningProcessInfoIds(String processType)
	{
	    return new ArrayList<Long>();
	}


	/**
	 * A new DesignerStatistics per call; timestamp and name are not passed to it.
	 */
	public DesignerStatistics getStatistics(long timestamp, String name) {
		return new DesignerStatistics();
	}


	/**
	 * Neither deleteInfos overload removes anything, whatever keep or timestamp is.
	 */
	public void deleteInfos(String string, int keep) {
	}


	public void deleteInfos(String string, long timestamp) {
	}


	public ArrayList<Long> getProjects() {
		
		return new ArrayList<Long>();
	}


	public ArrayList<String> getProcessNames(long pID) {
		return new ArrayList<String>();
	}


	/**
	 * Answers a boxed 0L, never null, so unboxing it is safe for any project and name.
	 */
	public Long getProcessId(long pID, String name) {
		
		return 0L;
	}


	/**
	 * Because addProcess stores nothing, getProcessNames still returns an empty list after it.
	 */
	public void addProcess(long pID, String name) {
	}


	public void removeProcess(long pID, String name) {
	}


	public String getProcessXMLByName(long pID, String name) {
		
		return "";
	}


	/**
	 * Discards the XML; getProcessXMLByName afterwards still answers "".
	 */
	public void storeProcessXMLByName(long pID, String vname, String processXML) {
	}


	public long getProjectID(String projectName) {
		
		return 0;
	}


	public String getProjectName(long projectID) {
		
		return "";
	}


	/**
	 * Declares TransactionException but never throws it, though callers must still handle it.
	 */
	public String getProcessName(long id) throws TransactionException {
		
		return "";
	}


	public String getInfoForProcessByName(long projectID, String processName) {
		
		return "";
	}


	/**
	 * The XML is not parsed or kept.
	 */
	public void importProcess(long projectId, String xml) {
		
		
	}


	/**
	 * updateThreadCount stores nothing, so after updateThreadCount(id, name, 5) this still answers
	 * 0.
	 */
	public int getThreadCount(long projectID, String processName) {
		
		return 0;
	}


	public void updateThreadCount(long projectID, String processName,
			int threadCount) {
		
		
	}


	public int getThreadOutCount(long projectID, String processName) {
		
		return 0;
	}


	public void updateThreadOutCount(long projectID, String processName,
			int threadsOut) {
		
		
	}


	/**
	 * Every process reports inactive, and updateActiv(..., true) does not change that.
	 */
	public boolean getActiv(long projectID, String pname) {
		
		return false;
	}


	public void updateActiv(long projectID, String processName, boolean activ) {
		
		
	}


	public long getServiceLevel(long projectID, String processName) {
		
		return 0L;
	}


	public void updateServiceLevel(long projectID, String processName,
			long serviceLevel) {
		
		
	}


	/**
	 * Nothing is renamed, so lookups by either the old or the new name give the same default
	 * results.
	 */
	public void renameProcess(long id, String oldName, String newName) {
		
		
	}


	public void updateParameter(Long ID, String name, String parameter) {
		
		
	}


	/**
	 * Parameters and licenses both read back as "" whatever was passed to the matching update
	 * method.
	 */
	public String getParameter(long id, String name) {
		return "";
	}


	public void updateLicense(Long ID, String name, String license) {
		
		
	}


	public String getLicense(long id, String name) {
		return "";
	}


	public List<String> getMainprocessNames(long id)
	{
	    return new ArrayList<String>();
	}

}
