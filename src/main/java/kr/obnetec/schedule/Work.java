/*
 * A runnable unit of work that remembers the WorkThread currently running it, so that interrupt
 * can reach that thread. The thread field is guarded by this object's lock.
 */
package kr.obnetec.schedule;

public abstract class Work implements Runnable
{
    private WorkThread thread;
    private String     id;
    
    public Work(String id)
    {
        this.id = id;
    }
    
    public Work()
    {
        this(null);
    }
    
    public synchronized void interrupt()
    {
        if(this.thread != null)
        {
            // With no thread attached, as before and after a run, interrupt does nothing.
            this.thread.interrupt();
        }
    }
    
    public synchronized WorkThread getThread()
    {
        return this.thread;
    }
    
    public synchronized void setThread(WorkThread thread)
    {
        this.thread = thread;
    }
    
    public String getId()
    {
        return this.id;
    }
}
