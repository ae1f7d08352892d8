/*
 * A worker thread that waits on its own monitor for a Work given through setJob, then runs it.
 * When the thread belongs to a WorkThreadPool, it keeps taking queued jobs from the pool's jobPool
 * before going idle again. stopThread and retire set the stop flag that ends the loop, and on exit
 * the thread removes itself from its pool.
 */
package kr.obnetec.schedule;

public class WorkThread extends Thread
{
    private WorkThreadPool workThreadPool;
    private boolean        stop;
    private Work           job;
    
    public WorkThread(ThreadGroup threadGroup)
    {
        // With no pool, workThreadPool stays null, which makes run return after one completed job
        // and skip pool logging and removal.
        super(threadGroup, "JMXWorker#temp");
    }
    
    public WorkThread(ThreadGroup threadGroup, WorkThreadPool workThreadPool, int idx)
    {
        // The name is the pool's prefix followed by Worker# and the index; prefix P and index 2
        // give PWorker#2.
        super(threadGroup, new StringBuilder().append(workThreadPool.getThreadNamePrefix()).append("Worker#").append(idx).toString());
        this.workThreadPool = workThreadPool;
    }
    
    public synchronized void stopThread()
    {
        this.stop = true;
        notifyAll();
        // Unlike retire, this also interrupts the thread, which reaches a running job as well as
        // an idle wait.
        this.interrupt();
    }
    
    /**
     * Sets the flag and wakes the thread if it is waiting. A running job is not interrupted; the
     * thread ends after it.
     */
    synchronized void retire()
    {
        this.stop = true;
        notifyAll();
    }
    
    public synchronized void setJob(Work job)
    {
        this.job = job;
        // notify wakes the run loop waiting on this monitor so that it picks the job up.
        notify();
    }
    
    public void run()
    {
        try
        {
            while(true)
            {
                // The stop flag is checked only at the top of each pass, so a stop takes effect
                // after the current job and the queue drain below have finished.
                if(this.stop) break;
                
                synchronized(this)
                {
                    if(this.job == null)
                    {
                        try
                        {
                            wait();
                            // A wake-up without a job, such as from stopThread, retire or a
                            // spurious wake, goes back to the stop check instead of running
                            // nothing.
                            if(this.job == null) continue;
                        }
                        catch(InterruptedException e)
                        {
                            // An interrupt while idle is handled the same way.
                            continue;
                        }
                    }
                }
                try
                {
                    action();
                    
                    //a thread without a pool runs a single job and ends
                    if(this.workThreadPool == null)
                    {
                        return;
                    }
                    
                    if(this.workThreadPool.getJobBufferCount() > 0)
                    {
                        while(true)
                        {
                            // The count is checked again each round because other threads also
                            // take from the buffer.
                            if(this.workThreadPool.getJobBufferCount() <= 0)
                            {
                                break;
                            }
                            
                            //buffer에 담겨있는 job이 있을경우 job에 그 값을 할당한다.========
                            synchronized(this.workThreadPool.jobPool)
                            {
                                // The emptiness test is repeated under the jobPool lock, since the
                                // count check above is made outside this lock and another thread
                                // may have taken the last job.
                                if(!this.workThreadPool.jobPool.isEmpty())
                                {
                                    this.job = this.workThreadPool.jobPool.removeFirst();
                                }
                                else
                                {
                                    break;
                                }
                            }
                            if(this.job != null)
                            {
                                action();
                            }
                        }
                    }
                }
                catch(Throwable e)
                {
                    // A failing job is logged and the thread keeps serving instead of dying.
                    // Without a pool the error is not logged, and the thread goes back to waiting
                    // instead of ending.
                    if(this.workThreadPool != null)
                    {
                        this.workThreadPool.printLog(Messages.getString("WorkThread.error"), e);
                    }
                }
                finally
                {
                    // Going idle under the pool's lock, which executeJob holds while it looks for
                    // an idle thread and queues, takes a job queued meanwhile instead of leaving it.
                    synchronized(this.workThreadPool != null ? this.workThreadPool.workThreadPool : this)
                    {
                        // Locks are taken in the order pool, this thread, jobPool; code that nests
                        // them in another order risks deadlock.
                        synchronized(this)
                        {
                            // Clearing the job makes isWorking report idle and makes the next pass
                            // wait, unless a queued job is taken below.
                            this.job = null;
                            // A stopped thread takes no new job, which leaves queued work for
                            // other threads.
                            if(this.workThreadPool != null && !this.stop)
                            {
                                synchronized(this.workThreadPool.jobPool)
                                {
                                    this.job = this.workThreadPool.jobPool.poll();
                                }
                            }
                        }
                    }
                }
            }
        }
        finally
        {
            if(this.workThreadPool != null)
            {
                // Runs on every exit from the loop, whether by stop or by the single-job return.
                this.workThreadPool.removeWorkThread(this);
            }
        }
    }
    
    private void action()
    {
        try
        {
            // Attaching the thread lets Work.interrupt reach it while the job runs. Detaching in
            // finally, even when run throws, keeps a later interrupt from hitting this thread's
            // next job.
            this.job.setThread(this);
            this.job.run();
        }
        finally
        {
            this.job.setThread(null);
        }
    }
    
    public synchronized boolean isWorking()
    {
        if(this.job != null) return true;
        else           return false;
    }
    
    public Work getJob()
    {
        return this.job;
    }
}
