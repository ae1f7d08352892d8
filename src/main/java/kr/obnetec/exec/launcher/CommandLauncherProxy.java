package kr.obnetec.exec.launcher;

import java.io.IOException;
import java.util.Map;

import kr.obnetec.exec.CommandLine;

/**
 * Proxy to the real CommandLauncher. Launch requests are relayed
 * to the wrapped launcher, which creates the new Process.
 *
 * 
 */
public abstract class CommandLauncherProxy extends CommandLauncherImpl {

    /** The real launcher which will create the process */
    private final CommandLauncher myLauncher;

    /**
     * Sole Constructor
     * @param launcher the command launcher which will create the process
     */
    public CommandLauncherProxy(CommandLauncher launcher) {
        // Stored without a null check; a null launcher fails with NullPointerException on exec.
        myLauncher = launcher;
    }

    /**
     * Launches the given command in a new process.
     *
     * @param cmd the command line to execute
     * @param env the environment for the new process. If null, the environment
     *        of the current process is used.
     *
     * @return the newly created process
     *
     * @exception IOException forwarded from the exec method of the command.
     *
     * @see Runtime#exec(String[] cmdarray, String[] envp)
     */
    public Process exec(CommandLine cmd, Map env) throws IOException {
        // Only this overload is relayed; the working-directory overload and isFailure are not
        // forwarded here.
        return myLauncher.exec(cmd, env);
    }
}
