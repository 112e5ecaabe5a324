/*
 * Routes log messages by target and severity. The static initializer reads system properties to
 * send each of the four severities to standard out, standard error or a file under the user's home
 * directory, and to give each debug target a minimum severity. Every public logging call goes
 * through log(int, String, String), which drops messages for unknown targets or below the target's
 * threshold and stops writing to a file once it reaches maxLogSize. Severities are indexes into
 * severityList, and getSevNum and getSevString convert between names and numbers.
 */
package com.fennolio.redirection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

public class DebugOut
{
    /**
     * Maps a target name to its minimum severity; a target missing from this map logs nothing at
     * all.
     */
    protected static HashMap<String, Integer> severityMap;
    // Map of print streams for different severities
    protected static HashMap<Integer, PrintStream> streamMap;
    // log filename(if stream map contains file streams) 
    protected static HashMap<Integer, File> filenameMap;
    
    private final static int SEV_DEBUG   = 0;
    private final static int SEV_INFO    = 1;
    private final static int SEV_WARN    = 2;
    private final static int SEV_CRIT 	 = 3;
    /**
     * Overridden by the MAX_LOG_SIZE property, which Integer.decode parses, so both "1048576" and
     * "0x100000" are accepted.
     */
    private static int maxLogSize        = 33554432; // 32MBytes
    
    // default list of debug targets
    static protected final String defaultDebugList = 
        "ui,general,video,threads,cdrom,floppy,dispatcher,hid,scsi,network,cli";

    static protected String[] severityList = 
    { 
        "SEV_DEBUG",    // 0
        "SEV_INFO",     // 1
        "SEV_WARN",     // 2
        "SEV_CRIT"      // 3
    };

    // Log file names are relative to the user home directory
    static final protected String[] ilomStreamDefaults = 
    { 
            "SOUT",     // DEBUG
            "SOUT",     // INFO
            "ilomrc.log",     // WARN
            "ilomrc.log"     // CRIT
    };

    // Corresponds to SERR or SOUT in same position on severityList
    // (e.g. SEV_DEBUG goes to SOUT...)
    static final protected String[] streamDefaults = 
    { 
            "SOUT",     // DEBUG
            "SOUT",     // INFO
            "SERR",     // WARN
            "SERR"      // CRIT
    };

    static 
    { 
        // Lets severities that name the same file share one PrintStream, so WARN and CRIT, which
        // both default to ilomrc.log, write through a single stream instead of two competing ones.
        HashMap<String, PrintStream> fileMap = 
            new HashMap<String, PrintStream>();
        severityMap = new HashMap<String, Integer>();
        streamMap = new HashMap<Integer, PrintStream>();
        filenameMap = new HashMap<Integer, File>();
        
        String log_size = System.getProperty("MAX_LOG_SIZE");
        if (log_size != null)
        	maxLogSize = Integer.decode(log_size);
        
        String homeDir = System.getProperty("user.home") +
        				 System.getProperty("file.separator");
        
        for ( int i = 0; i < severityList.length; i++ )
        {
            try
            {
                // The property is named after the severity, so -DSEV_WARN=SERR sends warnings to
                // standard error instead of the default log file.
                String sevString = System.getProperty(severityList[i], 
                        ilomStreamDefaults[i]);

                if ( sevString.equalsIgnoreCase("SOUT") )
                    streamMap.put(getSevNum(severityList[i]), System.out);
                else if ( sevString.equalsIgnoreCase("SERR") )
                    streamMap.put(getSevNum(severityList[i]), System.err);
                else
                {
                    PrintStream outputStream = fileMap.get(sevString);

                    if ( outputStream == null )
                        outputStream = new PrintStream(homeDir + sevString);

                    streamMap.put(getSevNum(severityList[i]), outputStream);
                    // Only file-backed severities get an entry here; log uses it to enforce the
                    // size limit.
                    filenameMap.put(getSevNum(severityList[i]), new File(homeDir + sevString));
                    fileMap.put(sevString, outputStream);
                }
            }
            catch (FileNotFoundException e)
            {
                // If the file cannot be opened, the severity falls back to streamDefaults, which
                // sends WARN and CRIT to System.err.
                if ( streamDefaults[i].equalsIgnoreCase("SOUT") )
                    streamMap.put(getSevNum(severityList[i]), System.out);
                else
                    streamMap.put(getSevNum(severityList[i]), System.err);
            }
        }

        // Get debug targets from Java property
        String targets = System.getProperty("DEBUGLIST", defaultDebugList);
        String targetList[] = targets.split(",");

        // Build severityMap
        for ( String target : targetList )
        {
            // Each target's threshold comes from a property named after the target and defaults to
            // SEV_WARN. An unrecognised value makes getSevNum return -1, which lets every severity
            // through for that target.
            severityMap.put(
                target, getSevNum(System.getProperty(target, 
                                    "SEV_WARN")));
        }
    }

    protected static int getSevNum(String sevString)
    {
        for ( int i = 0; i < severityList.length; i++ )
            if ( severityList[i].equalsIgnoreCase(sevString) )
                return i;

        return -1;
    }

    protected static String getSevString(int sevNum)
    {
        if ( sevNum < severityList.length )
            return severityList[sevNum];
        else
            return "Unknown";
    }

    public static void log(String target, String message)
    {
        log(SEV_DEBUG, target, message);
    }
    
    public static void logDebug(String target, String message)
    {
        log(SEV_DEBUG, target, message);
    }

    public static void logInfo(String target, String message)
    {
        log(SEV_INFO, target, message);
    }

    public static void logWarn(String target, String message)
    {
        log(SEV_WARN, target, message);
    }

    public static void logCrit(String target, String message)
    {
        log(SEV_CRIT, target, message);
    }

    /**
     * Filters first by target and then by threshold. For example, with cdrom at SEV_WARN (2), a
     * logDebug call (0) is dropped and a logCrit call (3) is printed.
     */
    protected static void log(int severity, String target, String message)
    {
        // Get severity for this output
        Integer sevThreshold = severityMap.get(target);

        // Bail if no severity set for target
        if ( sevThreshold == null )
            return;

        // Bail if the threshold is higher than this severity.
        if ( severity < sevThreshold )
            return;

        // Get the print stream for this severity
        PrintStream stream = streamMap.get(severity);
        
        if ( stream == null )
            stream = System.out;

        // Check if exceed max log size
        File logFile = filenameMap.get(severity);
        // Once the log file reaches the limit, messages for that severity are discarded rather
        // than rotated.
        if (logFile != null && logFile.length() >= maxLogSize)
        	return;
        
        // Print timestamp followed by message
        DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM);
        // Produces lines shaped like "<time> cdrom(SEV_WARN): message".
        stream.println("<" + df.format(new Date()) + "> " + target + "(" + getSevString(severity) + "): " +
                       message);
    }

    public static void logStackTrace(String target, Exception e)
    {
        log(SEV_CRIT, target, stackTraceToString(e));
    }

    public static String stackTraceToString(Exception e)
    {
        // Builds the exception's toString line followed by one indented "at" line per stack frame;
        // logStackTrace logs the result at SEV_CRIT.
        String str = e.toString() + "\n";
        StackTraceElement[] trace = e.getStackTrace();
        for (int i=0; i<trace.length; i++) {
            str += "        at " + trace[i].toString() + "\n";
        }
        return str;
    }

}
