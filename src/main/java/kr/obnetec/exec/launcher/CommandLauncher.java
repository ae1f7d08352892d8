package kr.obnetec.exec.launcher;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import kr.obnetec.exec.CommandLine;

/**
 * A CommandLauncher is in charge of launching a sub process.  Various
 * strategies allow (JNI) or require (Java >= 1.3) different methods
 * to start sub processes.
 *
 * 
 */
public interface CommandLauncher {

    /**
     * Launches the given command in a new process.
     * @param cmdline the command line to execute
     * @param env the environment for the new process. If null, the environment
     * of the current process is used.
     * @return the newly created process
     * @exception IOException forwarded from the exec method of the command.
     * @see Runtime#exec(String[] cmdarray, String[] envp)
     */
    Process exec(CommandLine cmdline, Map env) throws IOException;

    /**
     * Launches the given command in a new process, in the given working
     * directory.
     * @param cmdline the command line to execute
     * @param env the environment for the new process. If null, the environment
     * of the current process is used.
     * @param workingDir the working directory for the new process,
     *        If null, the working directory of the current process is used.
     * @return the newly created process
     * @exception IOException forwarded from the exec method of the command.
     * @see Runtime#exec(String[] cmdarray, String[] envp, java.io.File dir)
     */
    Process exec(CommandLine cmdline, Map env, File workingDir) 
        throws IOException;

    /**
     * This determines whether the exit value of the process implies
     * success or failure.  Default of new launchers should behave
     * like the unix launcher and treat non-zero exits as failures.
     * @param exitValue the result of calling Process.waitFor.
     * @return true if the result indicates failure (including a timeout)
     */
    boolean isFailure(int exitValue);
    

}
