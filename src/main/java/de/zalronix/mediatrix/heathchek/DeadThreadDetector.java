/*
 * Detects threads that seem stuck by connecting over JMX to a JVM's threading MXBean at localhost,
 * taking repeated thread dumps and comparing each thread's stack with the one in the previous
 * dump. getThreadFails drives the polling, getThreads builds the id-keyed snapshots and
 * getNotMovingThreads picks the unchanged threads. getHTMLRepresentation renders the result as an
 * HTML fragment. The constructor must succeed first, since every dump goes through the proxy it
 * stores.
 */
package de.zalronix.mediatrix.heathchek;

import de.zalronix.base.Global;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.jfree.util.Log;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Entities;

public class DeadThreadDetector {
	
  private ThreadMXBean tmx = null;
  
  public DeadThreadDetector(){
    
  	// A non-numeric set.JMXPORT value throws NumberFormatException here, before any connection is
  	// tried.
  	int port = Integer.valueOf( de.zalronix.base.Global.getProperty("set.JMXPORT", "9100"));
        
    Log.info("using port: "+port);
  	
  	String host = "";
    try {
        // connect with JMXServiceURL
    	JMXServiceURL url = new JMXServiceURL(
    	          "rmi", host, 0, "/jndi/rmi://localhost:"+port+"/jmxrmi");        
        // The URL finds the connector in the RMI registry on localhost at this port; an
        // IOException from connecting or building the proxy becomes an IllegalStateException, so
        // no detector exists without a proxy.
        JMXConnector jmxc = JMXConnectorFactory.connect(url);
        tmx = ManagementFactory.newPlatformMXBeanProxy(
        		jmxc.getMBeanServerConnection(),
          "java.lang:type=Threading",
          java.lang.management.ThreadMXBean.class);
    }catch(IOException e){
      e.printStackTrace();
      throw new IllegalStateException("JMX connection on port "+port+" failed", e);
    }
  }
  
  /**
   * Returns the threads of the newer snapshot map whose stack equals, frame by frame, the stack
   * with the same id in the older snapshot allThreads. TIMED_WAITING threads and ids missing from
   * the older snapshot are skipped, while WAITING or BLOCKED threads still count. Example: a
   * RUNNABLE thread 12 with the same three frames in both dumps is returned, but a thread that
   * started between the dumps is not.
   */
  private Map<Long,ThreadInfo> getNotMovingThreads(Map<Long,ThreadInfo> allThreads, Map<Long,ThreadInfo> map){
    Map<Long,ThreadInfo> notMovingThreads = new HashMap<Long,ThreadInfo>();
    for(Map.Entry<Long, ThreadInfo> te : map.entrySet()){
      Long key = te.getKey();
      StackTraceElement[] newStackTraceElement = te.getValue().getStackTrace();
      
      // ignore threads that are waiting
      if(!Thread.State.TIMED_WAITING.equals(te.getValue().getThreadState())){
      	if(allThreads.containsKey(key)){
      		StackTraceElement[] oldStackTraceElement = allThreads.get(key).getStackTrace();
      		if(Arrays.equals(oldStackTraceElement, newStackTraceElement)){
      			Log.warn("not moving thread detected");
      			notMovingThreads.put(key,te.getValue());
      		}
      	}
      }
    }
    return notMovingThreads;
  }

  /**
   * Compares stack traces taken every 5 seconds, up to 60 times, to detect not moving threads
   * 
   * @return the not moving threads by thread id
   */
  public Map<Long,ThreadInfo> getThreadFails(){
  	
    // The baseline is taken just before the first loop dump, so the first comparison covers almost
    // no time; later ones are about 5 seconds apart.
    Map<Long, ThreadInfo> allThreads = this.getThreads();
    Map<Long, ThreadInfo> threadFails = new HashMap<Long, ThreadInfo>();
    
    boolean healthy=false;
    int l=0;
    // The loop stops at the first comparison that finds nothing or after 60 comparisons, and it
    // sleeps even in the last pass, so a run takes about 5 to 300 seconds. Only the last
    // comparison's set is returned.
    while(l<60 && !healthy){
	    
	    threadFails = new HashMap<Long, ThreadInfo>();
	  
	    Map<Long, ThreadInfo> map = this.getThreads();
	    
	    threadFails = getNotMovingThreads(allThreads, map);
	    
	    Log.info("Health-Check:> Iteration "+l+"/60: Not moving: "+threadFails.size());
	    
	    if(threadFails.isEmpty())
	    	healthy = true;
	    
	    // The newer dump becomes the baseline, so each comparison covers one interval only.
	    allThreads = map;
	    
	    l++;
	  
	    try {
	      Thread.sleep(5000);
	    }catch(InterruptedException e){
	      e.printStackTrace();
	      // On interruption the latest comparison's result is returned at once.
	      return threadFails;
	    }
    }
    return threadFails;
  }
  
  private Map<Long,ThreadInfo> getThreads(){
    Map<Long,ThreadInfo> resultMap = new HashMap<Long,ThreadInfo>();
    // The dump leaves out locked monitor and synchronizer data, and keying it by thread id lets
    // the next dump be matched.
    ThreadInfo[] tInfo = tmx.dumpAllThreads(false, false);
    // map all threads by their thread id
    for (ThreadInfo threadInfo : tInfo) {
      resultMap.put(threadInfo.getThreadId(),threadInfo);
    }
    return resultMap;
  }
  
  /**
   * Runs one check from the command line and prints the raw entries and the HTML; it needs the JMX
   * endpoint the constructor uses.
   */
  public static void main(String[] args) {
    DeadThreadDetector hc = new DeadThreadDetector();
    Map<Long,ThreadInfo> threadFails = hc.getThreadFails();
      for(Map.Entry<Long, ThreadInfo> te : threadFails.entrySet()){
        System.out.println(te);
      }
      System.out.println(hc.getHTMLRepresentation(threadFails,"webapp"));
  }

  
  
  
  /**
   * Builds a table with a header row holding the escaped service name, then a green or red banner
   * depending on whether the map is empty. A non-empty map also adds a note row and one block per
   * thread showing its id, escaped name, state and selected frames.
   */
  public String getHTMLRepresentation(Map<Long,ThreadInfo> not_moving,String service){
    //html representation
    StringWriter writer = new StringWriter();
    PrintWriter pw = new PrintWriter(writer);
    
    
    
    // add output table and show if there are any not moving threads
    pw.println("<table cellspacing=\"0\" cellpadding=\"2\" border=\"0\" \">");
    
    
    pw.println("<tr><td width='24' style=\"background-color: #d4dff3;\">");
    pw.println("<td colspan=\"4\" style=\"background-color: #d4dff3; font-size: 14px;\"><b>"+Entities.escape(service)+"</b></td></tr>");
    pw.println("<tr><td colspan=\"5\">&nbsp;</td></tr>");
    pw.println("<tr><td valign=\"center\" height=\"22\" colspan=\"5\" ");

    if(not_moving.isEmpty()){
      pw.println(" style=\"background-color: #ddffdd; border-top: 2px solid #00ff00; border-bottom: 2px solid #00ff00; padding-top: 10px; padding-bottom: 10px;\"><b>System is healthy. All active threads are moving.</b>");
    }else{
      pw.println(" style=\"background-color: #ffdddd; border-top: 2px solid #ff0000; border-bottom: 2px solid #ff0000; padding-top: 10px; padding-bottom: 10px\"><b>System unstable. Restart of "+Entities.escape(service)+" recommended</b>");
    }
    
    pw.println("</td></tr>");
    
    
    if(!not_moving.isEmpty()){
      pw.println("<tr><td valign=\"center\" height=\"18\" colspan=\"5\" ");
      pw.println(" style=\"font-size: 13px;\">");
      pw.println("Mediatrix Health Check detected Threads that have not been moving on for some time. Please check the following"+
      "list carefully to decide if a restart might be nessesary.<br></td></tr>");
    }
    
    for(Map.Entry<Long, ThreadInfo> te : not_moving.entrySet()){
      ThreadInfo t = te.getValue();
      StackTraceElement[] stack = t.getStackTrace();
      
      pw.println("<tr><td valign=\"center\" colspan=\"5\">");
      pw.println("<h4 style='border-top: 1px solid #ff8800; padding-top: 15px;'>Thread ID "+t.getThreadId()+": "+Entities.escape(t.getThreadName())+" in state "+t.getThreadState().toString()
          +"</h4><div class=\"stack\"><code>");
      for (int i=0;i<stack.length;i++){
        
        StackTraceElement st = stack[i];
        
        // Only the first and last frames always print; other frames print only for database driver
        // or application classes. Example: with 10 frames, 0 and 9 print, a de.zalronix frame at 4
        // prints in blue, a java.util frame at 5 is skipped.
        boolean print = (i==0||i+1==stack.length)?true:false; 
        
        // highlight DB threads
        if(st.getClassName().indexOf("oracle.jdbc")>=0||
           st.getClassName().indexOf("com.microsoft.sqlserver")>=0||
           st.getClassName().indexOf("mysql")>=0){
          pw.print("<span style='color: #008800;'>");
          print = true;
        }
        
        // highlight application classes
        if(stack[i].getClassName().indexOf("de.zalronix.")>=0||
        		stack[i].getClassName().startsWith("mediatrix.")){
           pw.print("<span style=\"color: #000088;\">");
           print = true;
        }
        if(print)
          pw.println("("+t.getThreadId()+")> "+
            stack[i].getClassName() + "." +
            stack[i].getMethodName()+" / "+
            stack[i].getFileName()+":"+stack[i].getLineNumber()+"<br>");
        // Spans close in reverse order, so a frame matching both checks nests the application span
        // inside the database span.
        if(stack[i].getClassName().indexOf("de.zalronix.")>=0||
        		stack[i].getClassName().startsWith("mediatrix.")){
          pw.print("</span>");
        }
        // highlight DB threads
        if(st.getClassName().indexOf("oracle.jdbc")>=0||
           st.getClassName().indexOf("com.microsoft.sqlserver")>=0||
           st.getClassName().indexOf("mysql")>=0){
          pw.print("</span>");
        }
      }
      pw.println("</code></div></td></tr>");
    }
    pw.println("</table>");
    String html = writer.getBuffer().toString();
    // Jsoup parses the markup and the body's inner HTML is returned, so callers get Jsoup's
    // serialised form, not the raw text.
    return Jsoup.parse(html).body().html();
  }
}
