/*
 * Queries the operating system for a process's memory size and for a processor count, choosing a
 * branch by the lowercased os.name. The branches either run a platform command through
 * EnUtility.exec and parse its text, or, on Linux, read /proc/cpuinfo. Both methods return -1 when
 * no branch produces a value, the output has an unexpected shape, or anything throws. The memory
 * branches for linux, hp-ux, sunos and mac, and the CPU branch for mac, set nothing and so give
 * -1.
 */
package kr.obnetec.util;

import java.io.File;
import java.io.FileInputStream;
import java.text.NumberFormat;
import java.util.HashMap;

public class ResourceUtility {    
    ////////////////////////////////////////////////////////////////////////////////////////
    // 1. 프로세스 사용 메모리
    ////////////////////////////////////////////////////////////////////////////////////////
    public static final long getNativeMemorySize(int pid) {
        // Stays -1 unless a branch parses a value; the catch below also leaves it at -1.
        long size       = -1L;        
        try {
            String os   = System.getProperty("os.name").toLowerCase();            
            if(os.indexOf("win") >= 0) {
                // The code expects the first data row of tasklist's table at index 2, after the
                // header and separator rows.
                String str          = EnUtility.exec("tasklist /fi \"PID eq " + pid + "\"");
                String[] lines      = EnUtility.splitString(str, '\n');
                if(lines == null || lines.length < 3) return size;
       
                // The row is split on spaces, keeping the last non-empty token before a lone "K";
                // for a row ending "12,345 K", sizeStr is "12,345".
                String[] tokens     = EnUtility.splitString(lines[2], ' ');
                String sizeStr      = null;
                for(int i=0; i<tokens.length; i++) {
                    String token        = tokens[i].trim();
                    if(token.length() == 0) continue;
                    if(token.equalsIgnoreCase("k")) {
                        break;
                    }
                    else
                        sizeStr = token;
                }

                if(sizeStr != null) {
                    // NumberFormat uses the default locale, so with comma grouping "12,345" parses
                    // to 12345, and 12345 * 1024 gives 12,641,280 bytes.
                    size    = NumberFormat.getInstance().parse(sizeStr).longValue();
                    size    = size * 1024;
                }
            }
            else if(os.indexOf("linux") >= 0) {
            }
            else if(os.indexOf("aix") >= 0) {
                // size      =   "VSZ" * 1024
                
                String str          = EnUtility.exec("ps -o vsz -p " + pid);
                String[] lines      = EnUtility.splitString(str, '\n');
                if(lines == null || lines.length < 2) return size;
       
                size                = Long.parseLong(lines[1].trim());
                size                = size * 1024;
            }
            else if(os.indexOf("hp-ux") >= 0) {
            }
            else if(os.indexOf("sunos") >= 0) {
            }
            else if(os.indexOf("mac") >= 0) {
                
            }
        }catch(Throwable t) { }
        
        return size;
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////    
    // 2. 물리 CPU 수
    ////////////////////////////////////////////////////////////////////////////////////////        
    public static final int getPhysicalCPUCount() {
        // Each branch returns from inside the try, so any exception from a command or from parsing
        // becomes -1 in the catch.
        try {
            String os   = System.getProperty("os.name").toLowerCase();
            if(os.indexOf("win") >= 0) {
                // Only tokens[1], the first value row of the NumberOfCores column, is read.
                String str          = EnUtility.exec("wmic cpu get NumberOfCores");
                String[] tokens     = EnUtility.splitString(str, '\n');
                if(tokens.length >= 2)
                    return Integer.parseInt(tokens[1].trim());
                return -1;
            }
            else if(os.indexOf("linux") >= 0) {
                // Sums "cpu cores" per distinct "physical id", so the result counts cores, not
                // sockets. Two sockets that each report "cpu cores : 8" give 16. A file with no
                // physical id lines leaves the map empty and returns 0.
                File f = new File("/proc/cpuinfo");
                if(f.exists()) {
                    FileInputStream fis = null;
                    String line     = null;
                    try {
                        int cpus    = 0;
                        HashMap map = new HashMap();
                        fis         = new FileInputStream(f);
                        String pId  = null;
                        String coreCount = null;
                        while((line = EnUtility.readLine(fis)) != null) {
                            if(line.toLowerCase().startsWith("physical id")) {
                                pId         = line.substring(line.indexOf(':') + 1).trim();
                                // The entry first gets the previous block's core count (null on
                                // the first block) and is then corrected by the following "cpu
                                // cores" line.
                                map.put(pId, coreCount);
                            }
                            else if(line.toLowerCase().startsWith("cpu cores")) {
                                coreCount   = line.substring(line.indexOf(':') + 1).trim();                                                                
                                if(pId != null)
                                    map.put(pId, coreCount);
                            }
                        }
                        Object[] keys   = map.keySet().toArray();
                        for(int i=0; i<keys.length; i++) {
                            String countStr     = (String)map.get(keys[i]);
                            if(countStr != null) cpus = cpus + Integer.parseInt(countStr);
                        }                        
                        return cpus;
                    }finally {                        
                        // Closes the file even when parsing throws; close errors are ignored, and
                        // the parse error still reaches the outer catch.
                        if(fis != null) try { fis.close(); } catch(Exception e) { }
                    }
                }
                return -1;
            }
            else if(os.indexOf("aix") >= 0) {
                    // Whichever of the two labels appears first in the lparstat output decides the
                    // result.
                    String str          = EnUtility.exec("lparstat -i");
                String[] lines      = EnUtility.splitString(str, '\n');
                
                for(int i=0; i<lines.length; i++) {
                    String line       = lines[i];
                    if(line.toLowerCase().startsWith("maximum physical cpus in system")) {
                        return Integer.parseInt(line.substring(line.indexOf(':') + 1).trim());
                    }
                    else if(line.toLowerCase().startsWith("active physical cpus in system")) {
                        return Integer.parseInt(line.substring(line.indexOf(':') + 1).trim());
                    }
                }
                return -1;
            }
            else if(os.indexOf("hp-ux") >= 0) {
                // Counts every line that contains "processor" anywhere, ignoring case.
                String str          = EnUtility.exec("ioscan -fknC processor");
                String[] lines      = EnUtility.splitString(str, '\n');

                int count           = 0;
                for(int i=0; i<lines.length; i++) {
                    String line       = lines[i];
                    if(line.toLowerCase().indexOf("processor") != -1) count++;
                }
                return count;
            }
            else if(os.indexOf("sunos") >= 0) {
                String str          = EnUtility.exec("psrinfo -p");
                if(EnUtility.isBlank(str))
                    return -1;
                // A non-numeric reply throws NumberFormatException, which the catch turns into -1.
                return Integer.parseInt(str.trim());
            }
            else if(os.indexOf("mac") >= 0) {
                
            }
            return -1;
        }catch(Exception e) {
            return -1;
        }
    }
    
    /**
     * Private, so the class is used only through its static methods.
     */
    private ResourceUtility() { }
}
