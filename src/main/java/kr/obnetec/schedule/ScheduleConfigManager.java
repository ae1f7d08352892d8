/*
 * Keeps every schedule in an id-keyed map and derives from it the list of schedules due to run
 * today, then picks from that list the ones whose time has come on each check. The usual path is
 * loadConfig filling scheduleMap, makeTodayTargetScheduleList(now) rebuilding todayScheduleList
 * from it, and getNowScheduleList(now) being polled to pull due entries out of that list. The add,
 * modify and delete methods change both collections and call saveConfig when asked to persist.
 * scheduleMap and todayScheduleList are each guarded by their own monitor, and snapshots are taken
 * under the lock so that date logic and logging run outside it. Subclasses supply loading, saving,
 * logging and shutdown.
 */
package kr.obnetec.schedule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kr.obnetec.util.EnUtility;

/**
 * 설정 정보를 관리하기 위한 추상클래스
 * 
 */
public abstract class ScheduleConfigManager
{
    /**
     * Process-wide counter appended to generated ids; it is only read and incremented inside the
     * static synchronized getScheduleID, so two calls in the same second still get different
     * suffixes.
     */
    private static int			seq					= 0;
    protected String			version				= "1.0.0";
    /**
     * Upper bound on worker threads, exposed through getMaxThreadPoolCount; subclasses may
     * overwrite the default of 10 while loading configuration.
     */
    protected int				maxThreadPoolCount	= 10;
    protected ScheduleSetting	setting;
    /**
     * The map is wrapped as synchronized, but compound steps such as check-then-put and copying
     * values() are still done inside synchronized(scheduleMap) because the wrapper only makes
     * single calls atomic. todayScheduleList, declared below, is a plain LinkedList and is touched
     * only inside synchronized(todayScheduleList).
     */
    protected Map<String, ScheduleData>	scheduleMap			= Collections.synchronizedMap( new HashMap<String, ScheduleData>() ); // 전체
                                                                                                    // Schedule정보
    protected LinkedList<ScheduleData>	todayScheduleList	= new LinkedList<ScheduleData>(); // 오늘
                                                                                                // 실행
                                                                                                // 대상
                                                                                                // Schedule정보

    // 기본 Encoding
    protected static final String		DEFAULT_ENCODING	= "UTF-8";
    protected static final String		DEFAULT_VERSION		= "1.0.0";
    // Job Type
    protected static final String		JOB_TYPE_MODULE		= "module";
    protected static final String		JOB_TYPE_LOGIC		= "logic";

    /**
     * Millisecond lengths of one minute and one hour, compared against the time since a schedule's
     * last run in getNowScheduleList.
     */
    private static final int			MS_MIN				= 60000;
    private static final int			MS_HOUR				= 3600000;

    /**
     * 생성자
     * 
     * @param setting
     */
    ScheduleConfigManager( ScheduleSetting setting )
    {
        // The constructor has package access, so only classes in kr.obnetec.schedule can extend
        // this class.
        this.setting = setting;
    }

    /**
     * Builds an id from the literal prefix "S.", the current time as yyMMddHHmmss, and the running
     * counter, so ids created in the same second differ only by the counter. The counter is never
     * reset, so its digits keep growing for the life of the process.
     */
    public synchronized static String getScheduleID()
    {
        // A new formatter on each call, because SimpleDateFormat instances are not thread-safe.
        SimpleDateFormat dtFormat = new SimpleDateFormat( "yyMMddHHmmss" );
        return new StringBuilder( "S." )
        		.append( dtFormat.format( new Date( System.currentTimeMillis() ) ) )
                .append( seq++ ).toString();
    }

    public String getVersion()
    {
        return version;
    }

    public ScheduleSetting getSetting()
    {
        return setting;
    }

    abstract public void loadConfig();

    public int getMaxThreadPoolCount()
    {
        return maxThreadPoolCount;
    }

    /**
     * Returns a copy of the map's values taken under the map lock; the array is not backed by the
     * map, but its elements are the stored ScheduleData objects themselves.
     */
    public ScheduleData[] getAllSchedule() throws Exception
    {
        ScheduleData[] scheduleDataArray = null;
        synchronized( scheduleMap )
        {
            scheduleDataArray = scheduleMap.values().toArray( new ScheduleData[scheduleMap.size()] );
        }
        return scheduleDataArray;
    }

    /**
     * Inserts only when no schedule with the same id exists, returning false for a null argument
     * or a duplicate id and true once the schedule is stored.
     */
    public boolean addSchedule( ScheduleData scheduleData, boolean save ) throws Exception
    {
        boolean result = false;
        if( scheduleData != null )
        {
            synchronized( scheduleMap )
            {
                // The containsKey test and put share one lock so that two threads adding the same
                // id cannot both succeed.
                if( scheduleMap.containsKey( scheduleData.id ) == false )
                {
                    scheduleMap.put( scheduleData.id, scheduleData );
                    scheduleData.lastModifiedTime = System.currentTimeMillis();
                    result = true;
                }
            }

            // Today's list is rebuilt even when nothing was added, so a new schedule that matches
            // the current date becomes runnable without waiting for the next daily rebuild.
            makeTodayTargetScheduleList( System.currentTimeMillis() );

            // Persistence happens only for an actual insert; a rejected duplicate never triggers
            // saveConfig.
            if( result && save ) saveConfig();
        }
        return result;
    }

    /**
     * Copies settings from the incoming object onto the stored schedule with the same id, rather
     * than replacing the stored object, so references held by today's list and by running code see
     * the changes. It returns false when the argument is null or no stored schedule has that id.
     */
    public boolean modifySchedule( ScheduleData newScheduleData, boolean save ) throws Exception
    {
        boolean result = false;
        if( newScheduleData != null )
        {
            ScheduleData scheduleData = null;
            synchronized( scheduleMap )
            {
                scheduleData = scheduleMap.get( newScheduleData.id );
            }

            if( scheduleData != null )
            {
                // Field updates are made under the schedule's own monitor, so readers that also
                // lock the ScheduleData never see a half-copied set of settings.
                synchronized( scheduleData )
                {
                    scheduleData.lastModifiedTime = System.currentTimeMillis();

                    scheduleData.action = newScheduleData.action;
                    scheduleData.name = newScheduleData.name;

                    scheduleData.periodType = newScheduleData.periodType;
                    scheduleData.specify = newScheduleData.specify;
                    scheduleData.period = newScheduleData.period;

                    scheduleData.limitation = newScheduleData.limitation;
                    // The start and end limits are copied only when the limitation flag is on;
                    // when it is off the old limit values stay on the stored object unchanged.
                    if( scheduleData.limitation )
                    {
                        scheduleData.limitationStartTime = newScheduleData.limitationStartTime;
                        scheduleData.limitationEndTime = newScheduleData.limitationEndTime;
                    }

                    // Same rule for the weekend options: with weekend off, the Saturday, Sunday,
                    // next, previous and skip flags keep their earlier values.
                    scheduleData.weekend = newScheduleData.weekend;
                    if( scheduleData.weekend )
                    {
                        scheduleData.weekendSaturday = newScheduleData.weekendSaturday;
                        scheduleData.weekendSunday = newScheduleData.weekendSunday;
                        scheduleData.weekendNextJob = newScheduleData.weekendNextJob;
                        scheduleData.weekendPrevJob = newScheduleData.weekendPrevJob;
                        scheduleData.weekendSkipJob = newScheduleData.weekendSkipJob;
                    }

                    // Job변경분 처리 및 수행시간 초기화(즉시수행).
                    JobData[] newJobDatas = newScheduleData.getAllJobData();
                    // Incoming jobs are merged by getContainJob: an unknown job is appended, and a
                    // known job that is not equal has its action, input, path and log mode
                    // overwritten. Jobs present on the stored schedule but missing from the new
                    // one are left in place.
                    for( int i = 0; i < newJobDatas.length; i++ )
                    {
                        JobData jobData = null;
                        if( (jobData = scheduleData.getContainJob( newJobDatas[i] )) == null )
                        {
                            newJobDatas[i].lastModifiedTime = System.currentTimeMillis();
                            scheduleData.addJobData( newJobDatas[i] );
                        }
                        else if( jobData.equals( newJobDatas[i] ) == false )
                        {
                            jobData.lastModifiedTime = System.currentTimeMillis();

                            jobData.action = newJobDatas[i].action;
                            jobData.input = newJobDatas[i].input;
                            jobData.path = newJobDatas[i].path;
                            jobData.logMode = newJobDatas[i].logMode;
                            // Clearing the last run time lets time-gap based checks treat the job
                            // as never run, which the Korean comment above describes as immediate
                            // execution.
                            jobData.lastExecuteTime = 0;
                        }
                    }

                    result = true;
                }
            }

            // 오늘 Schedule list분석후 추가 및 변경.
            synchronized( todayScheduleList )
            {
                // Applies the same copy to today's entries with a matching id. Entries placed by
                // makeTodayTargetScheduleList are the same objects held in scheduleMap, so for
                // those this repeats the update already made above.
                for( int i = 0; i < todayScheduleList.size(); i++ )
                {
                    ScheduleData todayScheduleData = todayScheduleList.get( i );
                    if( todayScheduleData != null && todayScheduleData.id.equals( newScheduleData.id ) )
                    {
                        todayScheduleData.lastModifiedTime = System.currentTimeMillis();
                        // Schedule 정보 변경.
                        todayScheduleData.action = newScheduleData.action;
                        todayScheduleData.name = newScheduleData.name;

                        todayScheduleData.periodType = newScheduleData.periodType;
                        todayScheduleData.specify = newScheduleData.specify;
                        todayScheduleData.period = newScheduleData.period;

                        todayScheduleData.limitation = newScheduleData.limitation;
                        if( todayScheduleData.limitation )
                        {
                            todayScheduleData.limitationStartTime = newScheduleData.limitationStartTime;
                            todayScheduleData.limitationEndTime = newScheduleData.limitationEndTime;
                        }

                        todayScheduleData.weekend = newScheduleData.weekend;
                        if( todayScheduleData.weekend )
                        {
                            todayScheduleData.weekendSaturday = newScheduleData.weekendSaturday;
                            todayScheduleData.weekendSunday = newScheduleData.weekendSunday;
                            todayScheduleData.weekendNextJob = newScheduleData.weekendNextJob;
                            todayScheduleData.weekendPrevJob = newScheduleData.weekendPrevJob;
                            todayScheduleData.weekendSkipJob = newScheduleData.weekendSkipJob;
                        }

                        // Job변경분 처리 및 수행시간 초기화(즉시수행).
                        JobData[] newJobDatas = newScheduleData.getAllJobData();
                        for( int j = 0; j < newJobDatas.length; j++ )
                        {
                            JobData jobData = null;
                            if( (jobData = todayScheduleData.getContainJob( newJobDatas[j] )) == null )
                            {
                                newJobDatas[j].lastModifiedTime = System.currentTimeMillis();
                                todayScheduleData.addJobData( newJobDatas[j] );
                            }
                            else if( jobData.equals( newJobDatas[j] ) == false )
                            {
                                jobData.lastModifiedTime = System.currentTimeMillis();

                                jobData.action = newJobDatas[j].action;
                                jobData.input = newJobDatas[j].input;
                                jobData.path = newJobDatas[j].path;
                                jobData.logMode = newJobDatas[j].logMode;
                                jobData.lastExecuteTime = 0;
                            }
                        }
                    }
                }
            }

            // result is true only when a stored schedule was found and updated, so a modify of an
            // unknown id is never saved.
            if( result && save ) saveConfig();
        }
        return result;
    }

    /**
     * Removes the schedule from the map and from today's list and returns the removed object, or
     * null when the id is blank or not present.
     */
    public ScheduleData deleteSchedule( String scheduleID, boolean save ) throws Exception
    {
        ScheduleData scheduleData = null;
        if( EnUtility.isBlank( scheduleID ) == false )
        {
            synchronized( scheduleMap )
            {
                scheduleData = scheduleMap.remove( scheduleID );
            }
            // 오늘 Schedule에서도 삭제.
            synchronized( todayScheduleList )
            {
                // LinkedList.remove(Object) matches by equals, removing the first element equal to
                // the object taken from the map.
                todayScheduleList.remove( scheduleData );
            }
            if( scheduleData != null && save ) saveConfig();
        }
        return scheduleData;
    }

    /**
     * Removes the first job whose name equals jobName from the stored schedule and from today's
     * entry with the same id, returning the job found, or null when the id is blank or no job
     * matched.
     */
    public JobData deleteJob( String scheduleID, String jobName, boolean save ) throws Exception
    {
        JobData jobData = null;
        if( EnUtility.isBlank( scheduleID ) == false )
        {
            // 전체 Schedule list삭제
            synchronized( scheduleMap )
            {
                ScheduleData scheduleData = scheduleMap.get( scheduleID );
                if( scheduleData != null )
                {
                    // The job list has its own lock, taken while the map lock is still held; code
                    // that locks these two objects must take them in this same order to avoid
                    // deadlock.
                    synchronized( scheduleData.jobList )
                    {
                        for( int i = 0; i < scheduleData.jobList.size(); i++ )
                        {
                            JobData jData = scheduleData.jobList.get( i );
                            if( jData != null && jData.name.equals( jobName ) )
                            {
                                jobData = jData;
                                break;
                            }
                        }
                        if( jobData != null ) scheduleData.jobList.remove( jobData );
                    }
                }
            }

            // 오늘 Schedule에서도 삭제.
            synchronized( todayScheduleList )
            {
                // Today's list is scanned separately by schedule id, because a schedule can be in
                // the map without being due today.
                for( int i = 0; i < todayScheduleList.size(); i++ )
                {
                    ScheduleData scheduleData = todayScheduleList.get( i );
                    if( scheduleData != null && scheduleData.id.equals( scheduleID ) )
                    {
                        synchronized( scheduleData.jobList )
                        {
                            for( int j = 0; j < scheduleData.jobList.size(); j++ )
                            {
                                JobData jData = scheduleData.jobList.get( j );
                                if( jData != null && jData.name.equals( jobName ) )
                                {
                                    jobData = jData;
                                    break;
                                }
                            }
                            // Once a job is removed from a matching today entry, the outer loop
                            // stops, since ids are unique keys in scheduleMap.
                            if( jobData != null )
                            {
                                scheduleData.jobList.remove( jobData );
                                break;
                            }
                        }
                    }
                }
            }
            if( jobData != null && save ) saveConfig();
        }
        return jobData;
    }

    /**
     * Writes one localized message per stored schedule, using a snapshot so logging does not hold
     * the map lock.
     */
    public void loadInfo()
    {
        ScheduleData[] scheduleDataArray = null;
        synchronized( scheduleMap )
        {
            scheduleDataArray = scheduleMap.values().toArray( new ScheduleData[scheduleMap.size()] );
        }
        if( scheduleDataArray != null )
        {
            for( int i = 0; i < scheduleDataArray.length; i++ )
            {
                println( Messages.getString( "ScheduleConfig.scheduleLoadInfo", new Object[] { scheduleDataArray[i] } ) );
            }
            return;
        }
    }

    /**
     * Recomputes which schedules are due on the day containing now and replaces todayScheduleList
     * with that set. Schedules with action off are dropped, schedules outside their limitation
     * window are logged and dropped, and the period type then decides whether the day matches.
     */
    public void makeTodayTargetScheduleList( long now )
    {
        // now기준 정보 설정.
        Calendar nowCalendar = Calendar.getInstance();
        nowCalendar.setTimeInMillis( now );
        int year = nowCalendar.get( Calendar.YEAR );
        int month = nowCalendar.get( Calendar.MONTH );
        // WEEK_OF_MONTH and DAY_OF_WEEK follow the default Calendar's locale rules, with
        // DAY_OF_WEEK running from SUNDAY=1 to SATURDAY=7, and the week-of-month ordinal tests
        // further down depend on these values.
        int week = nowCalendar.get( Calendar.WEEK_OF_MONTH );
        int weekMax = nowCalendar.getActualMaximum( Calendar.WEEK_OF_MONTH );
        int day = nowCalendar.get( Calendar.DAY_OF_WEEK );
        int date = nowCalendar.get( Calendar.DATE );
        int dateMax = nowCalendar.getActualMaximum( Calendar.DATE );

        // Moving the calendar to day 1 and then to the last day gives the weekdays the month
        // starts and ends on; this is done after all fields of now have been read, because it
        // changes the calendar's date.
        nowCalendar.set( Calendar.DATE, 1 );
        int firstWeekDay = nowCalendar.get( Calendar.DAY_OF_WEEK );
        nowCalendar.set( Calendar.DATE, dateMax );
        int lastWeekDay = nowCalendar.get( Calendar.DAY_OF_WEEK );

        List<ScheduleData> temp = new ArrayList<ScheduleData>();
        ScheduleData[] scheduleDataArray = null;
        synchronized( scheduleMap )
        {
            scheduleDataArray = scheduleMap.values().toArray( new ScheduleData[scheduleMap.size()] );
        }
        // Elements of parsedSpecifiedDate, going by how they are compared here: [0] year, [1]
        // zero-based month, [2] week ordinal with 5 meaning last, [3] weekday, [4] day of month,
        // [5] hour, [6] minute, [7] second.
        for( int i = 0; i < scheduleDataArray.length; i++ )
        {
            boolean target = false;

            // action false이면 항상 미수행대상.
            if( scheduleDataArray[i].isAction() == false ) continue;

            // 수행기간확인
            if( scheduleDataArray[i].isLimitation() )
            {
                // Start is inclusive and end exclusive at one-second precision, so a schedule
                // whose end falls within the current second is already excluded.
                if( isLimitationStartTime( now, scheduleDataArray[i].getLimitationStartTime() ) == false
                        || isLimitationEndTime( now, scheduleDataArray[i].getLimitationEndTime() ) == false )
                {
                    println( Messages.getString(
                    		"ScheduleExecute.Limitation", 
                    		new Object[] {
                            		scheduleDataArray[i].getId(),
                            		EnUtility.getNowDate( "yyyy-MM-dd HH:mm:ss", scheduleDataArray[i].getLimitationStartTime() ),
                            		EnUtility.getNowDate( "yyyy-MM-dd HH:mm:ss", scheduleDataArray[i].getLimitationEndTime() ),
                            		scheduleDataArray[i]
                        		}
                    ) );
                    continue;
                }
            }

            int[] parsedSpecifiedDate = scheduleDataArray[i].getParsedSpecifiedDate();
            String periodType = scheduleDataArray[i].getPeriodType();

            if( ScheduleConst.PERIOD_TYPE_WEEKLY.equals( periodType ) )
            {
                // Weekly matches only the weekday, so it runs in every week of the month.
                target = (day == parsedSpecifiedDate[3]);
            }
            else if( ScheduleConst.PERIOD_TYPE_DAILY.equals( periodType ) || ScheduleConst.PERIOD_TYPE_HOURLY.equals( periodType )
                    || ScheduleConst.PERIOD_TYPE_MINUTELY.equals( periodType ) )
            {
                // Daily, hourly and minutely schedules are due every day unless the weekend option
                // excludes the current Saturday or Sunday; their time of day is checked later in
                // getNowScheduleList.
                target = true;
                if( scheduleDataArray[i].isWeekend() )
                {
                    // 주말(토,일)제외체크된 정보는 토요일, 일요일 대상에서 제외.
                    if( scheduleDataArray[i].isWeekendSaturday() && day == Calendar.SATURDAY ) target = false;
                    if( scheduleDataArray[i].isWeekendSunday() && day == Calendar.SUNDAY ) target = false;
                    if( target == false ) continue;
                }
            }
            else if( ScheduleConst.PERIOD_TYPE_ONCE.equals( periodType ) )
            {
                // A one-time schedule is due only on the exact year, month and day it names; the
                // hour, minute and second are tested later.
                target = (year == parsedSpecifiedDate[0]) && (month == parsedSpecifiedDate[1]) && (date == parsedSpecifiedDate[4]);
            }
            else if( ScheduleConst.PERIOD_TYPE_YEARLY.equals( periodType ) || ScheduleConst.PERIOD_TYPE_MONTHLY.equals( periodType ) )
            {
                // date-specify
                if( scheduleDataArray[i].isSpecify() )
                {
                    // With a specific day of month and weekend handling enabled, isWeekEndTarget
                    // decides whether the run moves to an adjacent weekday.
                    if( scheduleDataArray[i].isWeekend() )
                    {
                        // 주말 토,일 건너뛰는 Job.
                        if( scheduleDataArray[i].isWeekendSkipJob() == false )
                        {
                            target = isWeekEndTarget( scheduleDataArray[i], now );
                        }
                    }
                    else
                    {
                        // YEARLY or MONTHLY조건판단.
                        if( (ScheduleConst.PERIOD_TYPE_YEARLY.equals( periodType ) && month == parsedSpecifiedDate[1])
                                || (ScheduleConst.PERIOD_TYPE_MONTHLY.equals( periodType )) )
                        {
                            // 지정일이 말일보다 크면 말일에 수행.
                            if( date == parsedSpecifiedDate[4] || (dateMax < parsedSpecifiedDate[4] && dateMax == date) ) target = true;
                        }
                    }
                }
                else
                {
                    // week-specify, year(해당월)매달
                    if( (ScheduleConst.PERIOD_TYPE_YEARLY.equals( periodType ) && month == parsedSpecifiedDate[1])
                            || (ScheduleConst.PERIOD_TYPE_MONTHLY.equals( periodType )) )
                    {
                        // 첫째주
                        if( 1 == parsedSpecifiedDate[2] )
                        {
                            // First week of the month: when the wanted weekday comes earlier in
                            // the week than the weekday of day 1, its first occurrence lies in
                            // calendar week 2. With weeks beginning on Sunday, a month starting on
                            // Wednesday (4) has its first Monday (2) in week 2.
                            if( parsedSpecifiedDate[3] < firstWeekDay )
                            {
                                target = (week == 2) && (day == parsedSpecifiedDate[3]);
                            }
                            else
                            {
                                target = (week == 1) && (day == parsedSpecifiedDate[3]);
                            }
                        }
                        // 마지막주
                        else if( 5 == parsedSpecifiedDate[2] )
                        {
                            // Last week: when the month ends on an earlier weekday than the wanted
                            // one, the last occurrence lies in the week before the final one. A
                            // month ending on Tuesday (3) has its last Friday (6) in week weekMax
                            // - 1.
                            if( lastWeekDay < parsedSpecifiedDate[3] )
                            {
                                target = (week == weekMax - 1) && (day == parsedSpecifiedDate[3]);
                            }
                            else
                            {
                                target = (week == weekMax) && (day == parsedSpecifiedDate[3]);
                            }
                        }
                        else
                        {
                            // Second to fourth week use the raw calendar week number, so with week
                            // 2 and Monday the check is week == 2 and day == MONDAY, with no
                            // adjustment for where the month starts.
                            target = (week == parsedSpecifiedDate[2]) && (day == parsedSpecifiedDate[3]);
                        }
                    }
                }
            }
            if( target ) temp.add( scheduleDataArray[i] );
        }
        // todayScheduleList업데이트.
        synchronized( todayScheduleList )
        {
            // The new list is built fully before this lock is taken, so readers see either the old
            // set or the complete new one.
            todayScheduleList.clear();
            todayScheduleList.addAll( temp );
        }
    }

    /**
     * Both values are truncated to whole seconds before comparing, so a start of 1500 ms and a now
     * of 1000 ms count as equal and pass.
     */
    private boolean isLimitationStartTime( long now, long limitationStartTime )
    {
        // 초단위까지 비교
        if( (limitationStartTime / 1000 * 1000) <= (now / 1000 * 1000) ) return true;
        return false;
    }

    /**
     * Exclusive end at second precision: with end 2999 ms and now 2000 ms both become 2000, so the
     * check fails.
     */
    private boolean isLimitationEndTime( long now, long limitationEndTime )
    {
        // 초단위까지 비교
        if( (now / 1000 * 1000) < (limitationEndTime / 1000 * 1000) ) return true;
        return false;
    }

    /**
     * Decides whether now is the run day for a yearly or monthly schedule whose specified day may
     * fall on a weekend. With the previous-job flag it moves the run to the weekday before, with
     * the next-job flag to the weekday after, and a specified day past the month's end is treated
     * as the month's last day.
     */
    public boolean isWeekEndTarget( ScheduleData schedule, long now )
    {
        boolean target = false;

        // now기준 정보 설정.
        Calendar nowCalendar = Calendar.getInstance();
        nowCalendar.setTimeInMillis( now );
        int date = nowCalendar.get( Calendar.DATE );
        int dateMax = nowCalendar.getActualMaximum( Calendar.DATE );
        int day = nowCalendar.get( Calendar.DAY_OF_WEEK );

        int[] parsedSpecifiedDate = schedule.getParsedSpecifiedDate();
        long lastExecuteTime = schedule.getLastExecuteTime();
        String periodType = schedule.getPeriodType();

        // 한 주기 내에 여러번 수행될 수 있음을 방어.
        Calendar lastExecuteCalendar = Calendar.getInstance();
        // Guard against running twice in one cycle: a yearly schedule waits until 363 days after
        // its last run and a monthly one until 27 days, so a Friday run brought forward is not
        // repeated the next day. Other types add nothing and are blocked only when the last run
        // time is later than now.
        if( lastExecuteTime != 0 )
        {
            lastExecuteCalendar.setTimeInMillis( lastExecuteTime );
            if( ScheduleConst.PERIOD_TYPE_YEARLY.equals( periodType ) ) lastExecuteCalendar.add( Calendar.DATE, 363 );
            else if( ScheduleConst.PERIOD_TYPE_MONTHLY.equals( periodType ) ) lastExecuteCalendar.add( Calendar.DATE, 27 );

            if( lastExecuteCalendar.getTimeInMillis() > now ) return target;
        }

        // weekend, weekendSaturday, weekendSunday
        boolean saturday = schedule.isWeekendSaturday();
        boolean sunday = schedule.isWeekendSunday();

        // prevJob, nextJob
        if( schedule.isWeekendPrevJob() )
        {
            // Both weekend days are moved: on a weekday the specified day matches directly, and
            // the Friday check below picks up a specified day that falls on the following Saturday
            // or Sunday.
            if( saturday && sunday )
            // 토,일 둘다 true일 경우.
            {
                // 토,일은 아님.
                if( day != Calendar.SATURDAY && day != Calendar.SUNDAY )
                {
                    // 지정된 날짜일때
                    if( date == parsedSpecifiedDate[4] || (dateMax < parsedSpecifiedDate[4] && dateMax == date) )
                    {
                        // YEARLY or MONTHLY
                        if( (ScheduleConst.PERIOD_TYPE_YEARLY.equals( periodType ) && parsedSpecifiedDate[1] == nowCalendar.get( Calendar.MONTH ))
                                || (ScheduleConst.PERIOD_TYPE_MONTHLY.equals( periodType )) ) target = true;
                    }
                }
                // Looking ahead one and then two days from Friday. With specified day 15 on a
                // Saturday, on Friday the 14th the first step gives 15 and sets target. The month
                // check uses the shifted calendar, so a weekend in the next month is compared
                // against that month.
                if( day == Calendar.FRIDAY )
                {
                    // 금요일: 다음 토,일요일이 지정일인지 확인.
                    nowCalendar.add( Calendar.DATE, 1 );
                    // The day check repeats the last-day rule on the shifted date: a specified 31
                    // in a 30-day month matches that month's 30th.
                    if( ((parsedSpecifiedDate[4] == nowCalendar.get( Calendar.DATE )) || (nowCalendar.getActualMaximum( Calendar.DATE ) < parsedSpecifiedDate[4] && nowCalendar.getActualMaximum( Calendar.DATE ) == nowCalendar.get( Calendar.DATE )))
                    		&& ((ScheduleConst.PERIOD_TYPE_YEARLY.equals( periodType ) && parsedSpecifiedDate[1] == nowCalendar.get( Calendar.MONTH ))
                    				|| (ScheduleConst.PERIOD_TYPE_MONTHLY.equals( periodType ))) ) target = true;
                    // The calendar is moved forward a second time, from Saturday to Sunday, not
                    // reset, so this test covers the Sunday.
                    nowCalendar.add( Calendar.DATE, 1 );
                    if( ((parsedSpecifiedDate[4] == nowCalendar.get( Calendar.DATE )) || (nowCalendar.getActualMaximum( Calendar.DATE ) < parsedSpecifiedDate[4] && nowCalendar.getActualMaximum( Calendar.DATE ) == nowCalendar.get( Calendar.DATE )))
                    		&& ((ScheduleConst.PERIOD_TYPE_YEARLY.equals( periodType ) && parsedSpecifiedDate[1] == nowCalendar.get( Calendar.MONTH ))
                    				|| (ScheduleConst.PERIOD_TYPE_MONTHLY.equals( periodType ))) ) target = true;
                }
            }
            else if( saturday )
            // 토요일 true.(다음날이 토요일인 지정일이면 하루 앞당김)
            {
                // Saturday only: the month test uses today's month before the calendar moves, then
                // tomorrow is checked for being a Saturday that is the specified day or the last
                // day of its month. Otherwise today matches only if it is not a Saturday and is
                // the specified day.
                if( (ScheduleConst.PERIOD_TYPE_YEARLY.equals( periodType ) && parsedSpecifiedDate[1] == nowCalendar.get( Calendar.MONTH ))
                        || (ScheduleConst.PERIOD_TYPE_MONTHLY.equals( periodType )) )
                {
                    // Moving the shared calendar here means later reads in this branch refer to
                    // tomorrow, while date, day and dateMax still hold today's values.
                    nowCalendar.add( Calendar.DATE, 1 );
                    if( nowCalendar.get( Calendar.DAY_OF_WEEK ) == Calendar.SATURDAY
                            && ((parsedSpecifiedDate[4] == nowCalendar.get( Calendar.DATE )) || (nowCalendar.getActualMaximum( Calendar.DATE ) == nowCalendar.get( Calendar.DATE ))) ) target = true;
                    else if( day != Calendar.SATURDAY && (date == parsedSpecifiedDate[4] || (dateMax < parsedSpecifiedDate[4] && dateMax == date)) ) target = true;
                }
            }
            else if( sunday )
            {
                if( ((ScheduleConst.PERIOD_TYPE_YEARLY.equals( periodType ) && parsedSpecifiedDate[1] == nowCalendar.get( Calendar.MONTH ))
                        || (ScheduleConst.PERIOD_TYPE_MONTHLY.equals( periodType ))) )
                {
                    nowCalendar.add( Calendar.DATE, 1 );
                    if( nowCalendar.get( Calendar.DAY_OF_WEEK ) == Calendar.SUNDAY
                            && ((parsedSpecifiedDate[4] == nowCalendar.get( Calendar.DATE )) || (nowCalendar.getActualMaximum( Calendar.DATE ) == nowCalendar.get( Calendar.DATE ))) ) target = true;
                    else if( day != Calendar.SUNDAY
                    		&& (date == parsedSpecifiedDate[4] || (dateMax < parsedSpecifiedDate[4] && dateMax == date)) ) target = true;
                }
            }
        }
        else if( schedule.isWeekendNextJob() )
        {
            // Same structure as the previous-job case, but a weekend day moves to the following
            // Monday instead of the Friday before.
            if( saturday && sunday )
            // 토,일 둘다 true일 경우.
            {
                // 토,일은 아님.
                if( day != Calendar.SATURDAY && day != Calendar.SUNDAY )
                {
                    // 지정된 날짜일때
                    if( date == parsedSpecifiedDate[4] || (dateMax < parsedSpecifiedDate[4] && dateMax == date) )
                    {
                        // YEARLY or MONTHLY
                        if( (ScheduleConst.PERIOD_TYPE_YEARLY.equals( periodType ) && parsedSpecifiedDate[1] == nowCalendar.get( Calendar.MONTH ))
                                || (ScheduleConst.PERIOD_TYPE_MONTHLY.equals( periodType )) ) target = true;
                    }
                }
                // On Monday the calendar steps back to Sunday and then Saturday, each checked
                // against the specified day and against its own month.
                if( day == Calendar.MONDAY )
                {
                    // 월요일: 지난 일,토요일이 지정일인지 확인.
                    nowCalendar.add( Calendar.DATE, -1 );
                    if( ((parsedSpecifiedDate[4] == nowCalendar.get( Calendar.DATE )) || (nowCalendar.getActualMaximum( Calendar.DATE ) < parsedSpecifiedDate[4] && nowCalendar.getActualMaximum( Calendar.DATE ) == nowCalendar.get( Calendar.DATE )))
                    		&& ((ScheduleConst.PERIOD_TYPE_YEARLY.equals( periodType ) && parsedSpecifiedDate[1] == nowCalendar.get( Calendar.MONTH ))
                    				|| (ScheduleConst.PERIOD_TYPE_MONTHLY.equals( periodType ))) ) target = true;
                    nowCalendar.add( Calendar.DATE, -1 );
                    if( ((parsedSpecifiedDate[4] == nowCalendar.get( Calendar.DATE )) || (nowCalendar.getActualMaximum( Calendar.DATE ) < parsedSpecifiedDate[4] && nowCalendar.getActualMaximum( Calendar.DATE ) == nowCalendar.get( Calendar.DATE )))
                    		&& ((ScheduleConst.PERIOD_TYPE_YEARLY.equals( periodType ) && parsedSpecifiedDate[1] == nowCalendar.get( Calendar.MONTH ))
                    				|| (ScheduleConst.PERIOD_TYPE_MONTHLY.equals( periodType ))) ) target = true;
                }
            }
            else if( saturday )
            // 토요일 true.(전날이 토요일인 지정일이면 하루 미룸)
            {
                // Next-job with Saturday only: the calendar is moved back before the month test,
                // so for yearly schedules the month compared is yesterday's.
                nowCalendar.add( Calendar.DATE, -1 );
                if( ((ScheduleConst.PERIOD_TYPE_YEARLY.equals( periodType ) && parsedSpecifiedDate[1] == nowCalendar.get( Calendar.MONTH ))
                        || (ScheduleConst.PERIOD_TYPE_MONTHLY.equals( periodType ))) )
                {
                    if( nowCalendar.get( Calendar.DAY_OF_WEEK ) == Calendar.SATURDAY
                            && ((parsedSpecifiedDate[4] == nowCalendar.get( Calendar.DATE )) || (nowCalendar.getActualMaximum( Calendar.DATE ) == nowCalendar.get( Calendar.DATE ))) ) target = true;
                    else if( day != Calendar.SATURDAY && (date == parsedSpecifiedDate[4] || (dateMax < parsedSpecifiedDate[4] && dateMax == date)) ) target = true;
                }
            }
            else if( sunday )
            {
                // Sunday-only version of the rule above: a specified day that fell on yesterday's
                // Sunday runs today, and a matching day that is not a Sunday runs as normal.
                nowCalendar.add( Calendar.DATE, -1 );
                if( ((ScheduleConst.PERIOD_TYPE_YEARLY.equals( periodType ) && parsedSpecifiedDate[1] == nowCalendar.get( Calendar.MONTH ))
                        || (ScheduleConst.PERIOD_TYPE_MONTHLY.equals( periodType ))) )
                {
                    if( nowCalendar.get( Calendar.DAY_OF_WEEK ) == Calendar.SUNDAY
                            && ((parsedSpecifiedDate[4] == nowCalendar.get( Calendar.DATE )) || (nowCalendar.getActualMaximum( Calendar.DATE ) == nowCalendar.get( Calendar.DATE ))) ) target = true;
                    else if( day != Calendar.SUNDAY && (date == parsedSpecifiedDate[4] || (dateMax < parsedSpecifiedDate[4] && dateMax == date)) ) target = true;
                }
            }
        }
        return target;
    }

    /**
     * Returns the entries of today's list that are due at now, read as the time of day. Fixed-time
     * types are taken out of the list when they fire, so each fires at most once per rebuild;
     * hourly and minutely types stay in the list and fire again and again.
     */
    public LinkedList<ScheduleData> getNowScheduleList( long now )
    {
        // 현재시각.
        Calendar nowCalendar = Calendar.getInstance();
        nowCalendar.setTimeInMillis( now );
        int hour = nowCalendar.get( Calendar.HOUR_OF_DAY );
        int min = nowCalendar.get( Calendar.MINUTE );
        int sec = nowCalendar.get( Calendar.SECOND );

        LinkedList<ScheduleData> temp = new LinkedList<ScheduleData>();
        ScheduleData[] todayScheduleArray = null;
        synchronized( todayScheduleList )
        {
            todayScheduleArray = todayScheduleList.toArray( new ScheduleData[todayScheduleList.size()] );
        }
        for( int i = 0; i < todayScheduleArray.length; i++ )
        {
            boolean target = false;

            // 수행기간확인
            if( todayScheduleArray[i].isLimitation() )
            {
                if( isLimitationStartTime( now, todayScheduleArray[i].getLimitationStartTime() ) == false
                        || isLimitationEndTime( now, todayScheduleArray[i].getLimitationEndTime() ) == false )
                {
                    // 수행기간을 벗어나면 todayScheduleList에서 제거.
                    synchronized( todayScheduleList )
                    {
                        todayScheduleList.remove( todayScheduleArray[i] );
                    }

                    println( Messages.getString(
                    		"ScheduleExecute.Limitation", 
                    		new Object[] {
                            		todayScheduleArray[i].getId(),
                            		EnUtility.getNowDate( "yyyy-MM-dd HH:mm:ss", todayScheduleArray[i].getLimitationStartTime() ),
                            		EnUtility.getNowDate( "yyyy-MM-dd HH:mm:ss", todayScheduleArray[i].getLimitationEndTime() ),
                            		todayScheduleArray[i]
                        		}
                    ) );
                    continue;
                }
            }

            int[] parsedSpecifiedDate = todayScheduleArray[i].getParsedSpecifiedDate();
            String periodType = todayScheduleArray[i].getPeriodType();

            if( ScheduleConst.PERIOD_TYPE_YEARLY.equals( periodType ) || ScheduleConst.PERIOD_TYPE_MONTHLY.equals( periodType )
                    || ScheduleConst.PERIOD_TYPE_WEEKLY.equals( periodType ) || ScheduleConst.PERIOD_TYPE_DAILY.equals( periodType )
                    || ScheduleConst.PERIOD_TYPE_ONCE.equals( periodType ) )
            {
                // Hour and minute must match exactly, while seconds only need to have reached the
                // set value, so a check at 09:30:17 fires a schedule set for 09:30:15. The check
                // must run at least once during that minute.
                if( hour == parsedSpecifiedDate[5] && min == parsedSpecifiedDate[6] && sec >= parsedSpecifiedDate[7] )
                {
                    // yearly, monthly, weekly, daily, once의경우는
                    // todayScheduleList에서 제거.
                    synchronized( todayScheduleList )
                    {
                        // remove returns true only for the caller that actually takes the entry
                        // out, so two overlapping checks cannot both return the same fixed-time
                        // schedule.
                        target = todayScheduleList.remove( todayScheduleArray[i] );
                    }
                }
            }
            else
            {
                // gap is the milliseconds since the schedule's last run, or 0 when it has never
                // run, so a schedule that has never run fires only on its exact second.
                long last = todayScheduleArray[i].getLastExecuteTime();
                int gap = (last == 0) ? 0 : (int) (now - last);
                if( ScheduleConst.PERIOD_TYPE_HOURLY.equals( periodType ) )
                {
                    // Hourly fires in the set minute when the second matches exactly, or at any
                    // second of that minute once more than an hour has passed since the last run.
                    if( min == parsedSpecifiedDate[6] && (parsedSpecifiedDate[7] == sec || MS_HOUR < gap) ) target = true;
                }
                else if( ScheduleConst.PERIOD_TYPE_MINUTELY.equals( periodType ) )
                {
                    // Minutely fires on the set second, or on any check made more than 60000 ms
                    // after the last run; with second 0 and a last run 61 s ago, a check at second
                    // 12 fires.
                    if( sec == parsedSpecifiedDate[7] || MS_MIN < gap ) target = true;
                }
            }

            if( target ) temp.add( todayScheduleArray[i] );
        }
        // The list is new and not shared, so the caller can use it without locking; its elements
        // are the live ScheduleData objects.
        return temp;
    }

    /**
     * Persists the current settings; add, modify and delete call it only when their save flag is
     * set and a change happened, and they ignore its return value.
     */
    abstract public boolean saveConfig();

    /**
     * Output channel used for load listings and for reports of schedules outside their limitation
     * window.
     */
    abstract public void println( String msg );

    abstract public void println( String msg, Throwable e );

    /**
     * Shutdown hook left to subclasses; nothing in this class calls it.
     */
    abstract public void destroy();
}
