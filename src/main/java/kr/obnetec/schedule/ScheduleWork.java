/*
 * Runs one schedule as a Work. The constructor marks the schedule and its jobs ready, and run
 * executes each job in list order through a LogicHandler, recording execute time and status on the
 * shared ScheduleData and JobData objects. An anonymous monitor turns logic callbacks into job
 * status and log lines, and a failure in any job sets a flag that makes the whole schedule end as
 * failed. Logging and result storage are left to subclasses through println and resultSave, and
 * resultSave runs at the end whether or not run succeeded.
 */
package kr.obnetec.schedule;

import java.io.File;
import java.util.LinkedList;
import java.util.Map;

import kr.obnetec.logic.IExecuteMonitor;
import kr.obnetec.logic.LogicElement;
import kr.obnetec.logic.LogicHandler;
import kr.obnetec.util.EnUtility;

public abstract class ScheduleWork extends Work
{
    private ScheduleData  scheduleData;
    private String        logicPath;
    
    //constructor ==========================================================================================================
    
    public ScheduleWork(ScheduleData scheduleData, String logicPath)
    {
        super("ScheduleWork");
        this.scheduleData = scheduleData;
        this.logicPath  = logicPath;
        
        // Resetting the statuses to ready when the work is built clears the outcome of any
        // previous run of the schedule.
        this.scheduleData.status = ScheduleConst.STATUS_READY;
        JobData[] jobs = this.scheduleData.getAllJobData();
        // getAllJobData may return null, in which case only the schedule status is reset.
        if(jobs != null)
        {
            for(int i = 0; i < jobs.length; i++)
            {
                jobs[i].status   = ScheduleConst.STATUS_READY;
            }
        }
    }
    
    @Override
    public void run()
    {
        LinkedList<ResultPacketData> resultList = new LinkedList<ResultPacketData>();
        try
        {
            this.scheduleData.status = ScheduleConst.STATUS_EXECUTE;
            // One-element arrays act as mutable holders that the anonymous monitor can read and
            // change, because it can only capture final locals. The flag is never reset inside a
            // run, so one failed job fails the schedule.
            final boolean[] containError = {false};
            for(int i = 0; i < this.scheduleData.jobList.size(); i++)
            {
                // A fresh holder for each job keeps each monitor tied to its own job.
                final JobData[] jobData = new JobData[1];
                try
                {
                    jobData[0] = this.scheduleData.jobList.get(i);
                    // The execute time is stamped before the logic runs, so it records the start
                    // of the job, not its end.
                    jobData[0].lastExecuteTime = System.currentTimeMillis();
                    jobData[0].status          = ScheduleConst.STATUS_EXECUTE;
                    
                    LogicHandler handler = new LogicHandler(new File(this.logicPath), LogicHandler.getPath(jobData[0].path));
                    // The job's input text is turned into the variable map handed to execute.
                    Map varMap = EnUtility.stringToMap(jobData[0].input);
                    IExecuteMonitor monitor = new IExecuteMonitor()
                    {
                        public int getLogMod()
                        {
                            return jobData[0].logMode;
                        }

                        public void printLog(char severity, String msg, Throwable e)
                        {
                            // A log entry that carries a throwable counts as a failure of the job
                            // and of the schedule.
                            if(e != null)
                            {
                                jobData[0].status = ScheduleConst.STATUS_FAIL;
                                containError[0] = true;
                                ScheduleWork.this.println("[" + severity + "]" + msg, e);
                            }
                            else
                            {
                                ScheduleWork.this.println("[" + severity + "]" + msg);
                            }
                        }
                        
                        public boolean isStoped()
                        {
                            // The monitor never asks the logic to stop or pause.
                            return false;
                        }
                        
                        public boolean isPaused()
                        {
                            return false;
                        }

                        public void executeStart(LogicElement e)
                        {
                        }
                        
                        public void executeEnd(LogicElement le, long executeTime, Throwable e)
                        {
                            // Each executeEnd call sets the job status from its own throwable, so
                            // the status left afterwards comes from the last call. The schedule
                            // flag, once set, stays set.
                            if(e != null)
                            {
                                jobData[0].status = ScheduleConst.STATUS_FAIL;
                                containError[0] = true;
                            }
                            else
                            {
                                jobData[0].status = ScheduleConst.STATUS_SUCCESS;
                            }
                        }

                        public void setJobMax(long max)
                        {
                        }
                        
                        public void setWorked(long position)
                        {
                        }
                        
                        public void sendEvent(int notifyType, String title, String body, String userDataStr)
                        {
                            
                        }
                        
                        public ClassLoader getContextClassLoader()
                        {
                            return null;
                        }
                    };
                    Object re = handler.execute(varMap, monitor);
                    // The result object is logged after the job's string form.
                    println(jobData[0] + "{" + re + "}");
                }
                catch(Throwable e)
                {
                    // A failure thrown while creating the handler, converting the input or
                    // executing fails only this job, and the loop goes on to the next one.
                    jobData[0].status = ScheduleConst.STATUS_FAIL;
                    containError[0]   = true;
                    println("Error!", e);
                }
            }
            // The schedule ends FAIL if any job raised the flag, otherwise SUCCESS. For three jobs
            // where only the second fails, the schedule ends FAIL.
            scheduleData.status = ((containError[0])?ScheduleConst.STATUS_FAIL:ScheduleConst.STATUS_SUCCESS);
        }
        catch(Throwable e)
        {
            this.println("Error!", e);
            this.scheduleData.status = ScheduleConst.STATUS_FAIL;
        }
        finally
        {
            // Because resultSave sits in finally, it is called after success, after job failures
            // and after unexpected errors alike.
            resultSave(resultList);
        }
    }
    
    //abstract method======================================================================================================

    public abstract void println(String log);
    
    public abstract void println(String log, Throwable e);
    
    public abstract void resultSave(LinkedList<ResultPacketData> resultDataList);
}
