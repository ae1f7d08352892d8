package kr.obnetec.exec;

/**
 * Interface used to destroy all Processes during VM shutdown.
 * A {@link Runtime#getRuntime() Runtime.getRuntime()}.{@link Runtime#addShutdownHook(Thread)
 * addShutdownHook} must be used to trigger the destruction at the appropriate time.
 *
 * 
 */
public interface ProcessDestroyer {

    /**
     * Add a Process to the list required to be destroyed
     * @param process the process to add
     * @return true if the process was added successfully
     *         this method should return false if the ProcessDestroyer
     *          has been run or if the parameter is null.
     */
    boolean add(Process process);

    /**
     * Remove a Process from shutdown hook.
     * 
     * @param process the process to remove
     * @return true if the process was removed successfully
     */
    boolean remove(Process process);

    /**
     * Get the number of processes in the ProcessDestroyer
     * @return the number  of processes currently in the ProcessDestroyer
     */
    int size();
}
