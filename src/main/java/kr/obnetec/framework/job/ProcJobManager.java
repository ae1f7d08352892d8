package kr.obnetec.framework.job;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

import kr.obnetec.acl.Client;
import kr.obnetec.framework.Framework;
import kr.obnetec.log.Logger;
import kr.obnetec.management.mbean.EnMBean;
import kr.obnetec.management.mbean.MBeanOperation;

/**
 * <pre>
 * 프레임워크에서 발생하는 작업을 관리하는 클래스
 * 
 * 작업은 {@link #addJob(Job)}메소드를 사용하여 추가하며,
 * {@link #removeJob(String)}를 사용하여 삭제한다. 
 * 이미 작업이 시작되어 쓰레드가 존재하는 경우 해당 쓰레드에
 * {@link JobThread#cancel()}이 호출된 후 목록에서 삭제된다.
 * </pre>
 * <pre>
 * Manager to handle job of the framework.
 * Job are added using {@link #addJob(Job)} and removed using {@link #removeJob(String)} method.
 * If the job already has a thread, {@link JobThread#cancel()} is called on it before
 * it is removed from the list.
 * </pre>
 *  
 */
public class ProcJobManager {
	/**
	 * 최대 작업 목록 유지 개수<br>
	 * Maximum number of job in the queue
	 */
	private static final int MAX_LIST_COUNT = 2000;
	/**
	 * 로그.<br>
	 * Job logger
	 */
	private Logger logger;
	/**
	 * MBean.
	 */
	private EnMBean mBean;
	/**
	 * [{@link Job}, {@link JobThread}] 작업 큐.<br>
	 * 실행 중인 작업은 {@link JobThread}로, 종료된 작업은 {@link Job}으로 보관된다.<br>
	 * [{@link Job}, {@link JobThread}] Job queue. Running jobs are kept as {@link JobThread},
	 * finished jobs as {@link Job}.
	 * 
	 */
	private final LinkedList<Object> jobList = new LinkedList<Object>();
	/**
	 * Counter behind job ids. It is only incremented under the jobList lock in addJob. Ids are
	 * upper-case hex of the counter, so the first job gets "1" and the 255th gets "FF".
	 */
	private long jobId;
	/**
	 * Only finished Job entries are ever evicted, so running JobThread entries can push the list
	 * past this limit.
	 */
	private int maxCount=MAX_LIST_COUNT;
	
	/**
	 *<li>초기화를 진행한다. 로거를 생성하고 MBean을 등록한다.<br>
	 * Initialize the object by creating the logger and registering the MBean
	 *
	 */
	public void init() throws Exception {
		logger = Logger.addLogger("job", Messages.getString("JobManager.loggerDesc")); //$NON-NLS-1$ //$NON-NLS-2$
		
		LinkedHashMap<String, String> nameKeyMap = new LinkedHashMap<String, String>();
		nameKeyMap.put("type1", "job"); //$NON-NLS-1$ //$NON-NLS-2$
		mBean = Framework.registerMBean(Framework.makeMBean(this, null, nameKeyMap, Messages.getString("JobManager.MbeanDesc"))); //$NON-NLS-1$
	}
	
	/**
	 * 작업 최대 개수를 반환<br>
	 * Return maximum number of job allowed
	 * @return Max job count.
	 */
	public int getMaxCount() {
		return this.maxCount;
	}
	
	/**
	 * 작업 최대 개수를 설정<br>
	 * Set maximum number of job allowed
	 * @param value
	 */
	public void setMaxCount(int value) {
		this.maxCount = value;
	}
	
	/**
	 * MBean을 삭제한다.<br>
	 * Destroy the job manager by removing MBean
	 */
	public void destroy() {
		if(mBean != null) {
			Framework.deRegisterMBean(mBean);
			mBean = null;
		}
	}

	/**
	 * 새로운 작업을 작업큐에 추가한다.<br>
	 * Add the job
	 * 
	 * @param job 작업 객체
	 * @return 추가된 JOB의 JOB ID
	 * @throws DuplicateJobException 같은 작업이 이미 작업 큐에 있을경우
	 */
	public String addJob(Job job) throws DuplicateJobException {
		// A null job adds nothing, gets no id and starts no thread.
		if(job == null) return null;
		
		String id = null;
		synchronized(jobList) {
			for(Iterator<?> iter = jobList.iterator(); iter.hasNext(); ) {
				Job j = null;
				Object o = iter.next();
				
				if(o instanceof JobThread) {
					j = ((JobThread)o).getJob();
				}else if(o instanceof Job) {
					j = (Job)o;
				}
				
				// Duplicates are found with Job.equals against both running and finished entries.
				// A finished equal job blocks a new one until it is removed or evicted.
				if(j != null && job.equals(j)) {
					throw new DuplicateJobException(job.getTitle(), j.getJobId());
				}
			}
			
			// 목록이 가득 찬 경우 가장 오래된 종료 작업을 제거
			int listSize = jobList.size();
			Job removeTarget = null;
			// New entries go to the end and finished ones keep their place, so the first Job found
			// is the oldest finished one. If every entry is still running, nothing is removed and
			// the list grows.
			if(maxCount <= listSize) {
				for(int i=0; i < listSize; i++) {
					Object o = jobList.get(i);
					if(o instanceof Job) {
						removeTarget = (Job)o;
						break;
					}
				}
			}
			
			if(removeTarget != null) {
				jobList.remove(removeTarget);
			}
			// The id is set before the JobThread is built and started, so the thread and the log
			// line see it.
			id = Long.toHexString(++jobId).toUpperCase();
			job.setJobId(id);
			job.client = Client.getThreadLocalData().clientAddress;
			job.user = Client.getThreadLocalData().getId();
			
			JobThread jobThread = new JobThread(this, job, logger);
			jobList.addLast(jobThread);
			
			if(logger != null && logger.isInfo()) {
				logger.info(Messages.getString("JobManager.jobAdded", //$NON-NLS-1$
						new Object[]{id, job.getTitle(), Integer.valueOf(jobList.size())}));
			}
			
			// The thread starts while the lock is held. A doneJob call for it waits until this
			// block exits, so the entry is already in the list when looked up.
			jobThread.start();
		}
		
		return id;
	}
	
	/**
	 * Swaps a running entry for its Job at the same position, keeping the list in age order for
	 * eviction. A thread no longer in the list, for example after removeJob, is ignored.
	 */
	void doneJob(JobThread thread) {
		synchronized(jobList) {
			int idx = jobList.indexOf(thread);
			
			if(idx == -1) return;
			
			// Inserting first shifts the thread to idx+1. Removing it afterwards by identity
			// leaves the Job exactly where the thread was.
			jobList.add(idx, thread.getJob());
			jobList.remove(thread);
		}
	}
	
	/**
	 * 작업을 작업큐에서 삭제한다.<br>
	 * 작업 쓰레드가 있는 경우 {@link JobThread#cancel()} 메소드를 호출한 후 작업큐에서 삭제한다.<br>
	 * Remove the job from the queue. If the job has a thread, the thread is cancelled
	 * before the job is removed.<br>
	 * 
	 * @param jobId 작업의 JobId
	 * @return 삭제된 작업이 있다면 true
	 */
	@MBeanOperation()
	public boolean removeJob(String jobId) {
		if(jobId == null) return false;
		
		synchronized(jobList) {
			for(Iterator<?> iter = jobList.iterator(); iter.hasNext(); ) {
				JobThread jobThread = null;
				Job job = null;
				Object o = iter.next();
				if(o instanceof JobThread) {
					jobThread = (JobThread)o;
					job = jobThread.getJob();
				} else if(o instanceof Job) {
					job = (Job)o;
				}
				
				if(job != null && jobId.equals(job.getJobId())) {
					Client clientInfo = Client.getThreadLocalData();
					String client = clientInfo.clientAddress;
					String user = clientInfo.getId();
					if(logger != null && logger.isInfo()) {
						logger.info(Messages.getString("JobManager.jobRemoved", new Object[]{job.getJobId(), job.getTitle(), client, user})); //$NON-NLS-1$
					}
					if(jobThread != null) {
						// The thread is cancelled before its entry is dropped. Only the first
						// entry with a matching id is removed.
						jobThread.cancel();	// 작업 쓰레드 취소
						return jobList.remove(jobThread);
					}
					return jobList.remove(job);
				}
			}
		}

		return false;
	}

	/**
	 * 이미 실행중인 JobProcessor 객체의 thread를 cancel시킨다.<br>
	 * Cancel an alive job processor and its thread.<br> 
	 * @param jobId 작업의 JobId
	 * @return thread가 기동중이어서 cancel되었다면 true. cancel할 thread가 없거나, thread가 기동중이지
	 * 않았다면 false.
	 */
	@MBeanOperation()
	public boolean cancel(String jobId) {
		if(jobId == null) return false;
		
		synchronized(jobList) {
			for(Iterator<?> iter = jobList.iterator(); iter.hasNext(); ) {
				JobThread jobThread = null;
				Object o = iter.next();
				
				if(o instanceof JobThread) {
					jobThread = (JobThread)o;
				}
				
				// Only alive threads are cancelled. Finished entries and threads not yet alive are
				// skipped, and unlike removeJob the entry stays in the list.
				if(jobThread != null && jobId.equals(jobThread.getJob().getJobId()) && jobThread.isAlive()) {
					Client clientInfo = Client.getThreadLocalData();
					String client = clientInfo.clientAddress;
					String user = clientInfo.getId();
					if(logger != null && logger.isInfo()) {
						logger.info(Messages.getString("JobManager.jobCancel", new Object[]{jobThread.getJob().getJobId(), jobThread.getJob().getTitle(), client, user})); //$NON-NLS-1$
					}
					jobThread.cancel();
					return true;
				}
			}
		}

		return false;
	}
	
	/**
	 * 작업 목록을 얻어오기 위한 JMX Operation 메소드<br>
	 * JMX operation getting job list
	 * @param aliveOnly
	 * @return 작업 목록 TabularData
	 * @throws Exception
	 */
	@MBeanOperation()
	public TabularData getJobList(boolean aliveOnly) throws Exception {
		String typeName = "JobInfo"; //$NON-NLS-1$
		// names, descs and types must stay index-aligned, one entry per column, twelve in all.
		String[] names= { "Index", "ID", "Title", "Client", "User", "MaxWork", "CurrentMessage", "CurrentWork", "StartTime", "EndTime", "ETime", "Alive" }; //$NON-NLS-11$
		String[] descs = {"Row index", "ID", "Title", "Client", "User", "Max work", "Current message", "Current work", "Start timestamp", "End timestamp", "Elapsed time", "Alive" }; //$NON-NLS-11$
		
		OpenType[] types = {SimpleType.INTEGER, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, 
				            SimpleType.LONG, SimpleType.STRING, SimpleType.LONG, 
				            SimpleType.LONG, SimpleType.LONG, SimpleType.LONG, 
				            SimpleType.BOOLEAN};
		
		CompositeType rowType = new CompositeType(typeName,
				"Row type of " + typeName , names, descs, types); //$NON-NLS-1$
		
		TabularType type = new TabularType(typeName,
				"Table type of " + typeName, rowType, new String[]{"Index"}); //$NON-NLS-1$ //$NON-NLS-2$
		
		TabularDataSupport dataSupport = new TabularDataSupport(type);
		
		synchronized(jobList) {
			int i=0;
			for(Iterator<?> iter = jobList.iterator(); iter.hasNext(); ) {
				JobThread jobThread = null;
				Job job = null;
				Object o = iter.next();
				if(o instanceof JobThread) {
					jobThread = (JobThread)o;
					job = jobThread.getJob();
				} else if(o instanceof Job) {
					job = (Job)o;
				}
				
				// With aliveOnly, finished entries and threads that are not alive are left out.
				if(job == null || (aliveOnly && (jobThread == null || !jobThread.isAlive()))) continue;
				
				long jobStartTime = job.startTime;
				long jobEndTime = job.endTime;
				
				// An endTime of 0 means the job has not ended, so elapsed time runs to now. For
				// example, start 1000 and now 4000 give an ETime of 3000.
				if(jobEndTime == 0) {
					jobEndTime = System.currentTimeMillis();
				}
				
				// Finished entries report 0 work and the job's end log message instead of live
				// progress.
				Long maxWork = jobThread!=null ? jobThread.getMaxWork() : 0L;
				Long worked = jobThread!=null ? jobThread.getWorked() : 0L;
				String message = jobThread!=null ? jobThread.getCurrentMessage() : job.getEndLogMessage();
				
				CompositeDataSupport rowData = new CompositeDataSupport(rowType, names, new Object[] {
					// index
					Integer.valueOf(i++),
					// id, title, client, user, max, message, current, startTime, endTime, eTime, alive
					job.getJobId(),
					job.getTitle(),
					job.getClient(),
					job.getUser(),
					maxWork,
					message,
					worked,
					Long.valueOf(jobStartTime),
					jobThread == null ? Long.valueOf(jobEndTime) : null,
					Long.valueOf(jobEndTime - jobStartTime),
					Boolean.valueOf(jobThread != null && jobThread.isAlive()),
					});
				
				dataSupport.put(rowData);
			}
		}
		
		return dataSupport;
	}
}
