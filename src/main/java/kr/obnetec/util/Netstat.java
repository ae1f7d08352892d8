/*
 * Runs "netstat -na" and returns its output lines, optionally keeping only the lines that contain
 * every given substring. The call overloads wrap a single filter in an array, and count reports
 * the number of kept lines, or -1 when there is no output. execute drains stdout on a background
 * task while waiting up to one minute, and treats any stderr text as a failure.
 */
package kr.obnetec.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class Netstat {
    /**
     * Typical substrings for filters, e.g. count(new String[] { ":8080", STAT_LISTEN }) counts
     * listening lines for that port.
     */
    public static final String STAT_ESTABLISHED                         = "ESTABLISHED";
    public static final String STAT_LISTEN                              = "LISTEN";
    public static final String STAT_CLOSE_WAIT                          = "CLOSE_WAIT";
    public static final String STAT_TIME_WAIT                           = "TIME_WAIT";
    public static final String STAT_CLOSED                              = "CLOSED";

    public static String[] call() throws IOException {
        return call((String[])null);
    }
    
    public static int count(String filter) throws IOException {
        return count(new String[] { filter });
    }
    
    /**
     * -1 (no output or interrupted) is kept apart from 0 (output present but no line matched).
     */
    public static int count(String[] filters) throws IOException {
        String[] lines  = call(filters);
        return lines == null ? -1 : lines.length;
    }
    
    public static String[] call(String filter) throws IOException {
        return call(new String[] { filter });
    }
    
    /**
     * Filters combine with AND; a null array returns every line unfiltered, and an empty array
     * also keeps every line because the inner loop never rejects one.
     */
    public static String[] call(String[] filters) throws IOException {
        String[] lines  = execute();
        if(lines == null || filters == null) return lines;
        
        List<String> list   = new ArrayList<String>();
        for(String line: lines) {
            boolean filtered= true;
            for(String filter: filters) {
                if(line.indexOf(filter) == -1) {
                    filtered = false;
                    break;
                }
            }
            if(filtered) list.add(line);
        }
        return list.toArray(new String[list.size()]);
    }
    
    private static String[] execute() throws IOException {
        Process process = Runtime.getRuntime().exec("netstat -na");
        // stdout is drained while waiting, so a long listing cannot fill the pipe and stall netstat.
        CompletableFuture<String> output = CompletableFuture.supplyAsync(() -> readResult(process.getInputStream()));
        try {
            // Waits at most one minute for netstat and ends it if still running. An interrupt
            // yields null, which count reports as -1.
            if(!process.waitFor(1, TimeUnit.MINUTES)) process.destroy();
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            return null;
        }
        
        // Closing both streams here ends the process pipes. stderr is read on this thread after
        // the wait, and any text on it becomes a RuntimeException carrying that text.
        try (InputStream out    = process.getInputStream();
             InputStream err    = process.getErrorStream()) {
            String result       = readResult(err);
            if(result != null) throw new RuntimeException(result);
            // join waits for the background reader; if the process was destroyed on timeout, its
            // stdout closes and the output read up to then is used.
            result      = output.join();
            if(result == null) return null;
            return EnUtility.splitString(result, '\n');
        }
        finally {
            try {
                process.destroy();
            }catch(Exception e) { }
        }
    }
    
    /**
     * Joins lines with '\n' (readLine removes terminators, including '\r') using the platform
     * default charset; an IOException ends reading but keeps what was already read.
     */
    private static String readResult(InputStream is) {        
        StringBuffer buffer     = new StringBuffer();
        try ( BufferedReader br = new BufferedReader(new InputStreamReader(is)) ) {            
            String line         = null;
            while((line = br.readLine()) != null) {
                if(buffer.length() > 0) buffer.append("\n");
                buffer.append(line);
            }
            
        }catch(IOException ex) { }
        // Empty output is reported as null, which callers turn into null lines or a count of -1.
        return buffer.length() > 0 ? buffer.toString() : null;
    }
}
