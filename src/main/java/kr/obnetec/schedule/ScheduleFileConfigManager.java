/*
 * Loads and saves the schedule configuration as an XML file. loadConfig reads the file named by
 * the ScheduleFileSetting, and parseDocument turns the workPool element into maxThreadPoolCount
 * and each schedule element, with its job children, into ScheduleData and JobData entries in the
 * shared scheduleMap before calling loadInfo. saveConfig goes the other way: saveDocument writes
 * the pool size, every schedule and its jobs into a fresh document, and that document replaces the
 * file. Both directions take the same locks on scheduleMap and on each jobList. Save writes the
 * optional attributes under the same flags that load checks before reading them, and destroy
 * triggers a final save.
 */
package kr.obnetec.schedule;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import kr.obnetec.util.EnUtility;
import kr.obnetec.xml.EnDOMParser;
import kr.obnetec.xml.XMLUtility;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public abstract class ScheduleFileConfigManager extends ScheduleConfigManager
{
    /**
     * Element names are shared by parse and save so that a written file reads back. Load only
     * writes the root name and never checks it, because parsing starts from whatever the document
     * element is.
     */
    private static final String ELEMENT_NAME_ROOT     = "config";
    private static final String ELEMENT_NAME_WORKPOOL = "workPool";
    private static final String ELEMENT_NAME_SCHEDULE = "schedule";
    private static final String ELEMENT_NAME_JOB      = "job";
    
    /**
     * Package-private, so instances come only from subclasses in this package.
     */
    ScheduleFileConfigManager(ScheduleSetting setting)
    {
        super(setting);
    }
    
    @Override
    public void loadConfig()
    {
        // The cast sits outside the try, so a setting of another type throws a ClassCastException
        // to the caller instead of being logged.
        ScheduleFileSetting setting = (ScheduleFileSetting)this.setting;
        // A missing file is not an error: nothing is read, the in-memory configuration stays as it
        // was, and loadInfo is not called from here.
        if(setting.configFile.exists())
        {
            InputSource in     = null;
            EnDOMParser domParser = null;
            FileInputStream fis = null;
            try
            {
                fis = new FileInputStream(setting.configFile);
                in  = new InputSource(fis);
                domParser = new EnDOMParser(in, null);
                domParser.parse();
                Document document = domParser.getDocument();
                Element rootElement = document.getDocumentElement();
                // Any failure that escapes reading, parsing or building entries is logged with the
                // file's absolute path. It ends the load, which also skips the loadInfo call at
                // the end of parseDocument.
                parseDocument(rootElement);
            }
            catch(Throwable e)
            {
                println(Messages.getString("configLoadError", new Object[]{setting.configFile.getAbsolutePath()}), e);
            }
            finally
            {
                if(fis != null)
                {
                    // Closing is attempted even after a failure, and an error while closing is
                    // ignored.
                    try{fis.close();}catch(Exception e){}
                }
            }
        }
    }
    
    private void parseDocument(Element rootElement)
    {
        // DOM getAttribute returns an empty string for a missing attribute, so a file without
        // version leaves version empty rather than null.
        this.version = rootElement.getAttribute("version");
        //workPool obj
        List<Element> workPoolElementList = findElementByName(rootElement, ELEMENT_NAME_WORKPOOL);
        // Only the first workPool child is used. A missing or non-numeric maxThreadPoolCount makes
        // parseInt throw, and the empty catch keeps the value already held.
        if(!workPoolElementList.isEmpty())
        {
            Element workPoolElement = workPoolElementList.get(0);
            try
            {
                this.maxThreadPoolCount = Integer.parseInt(workPoolElement.getAttribute("maxThreadPoolCount"));
            }
            catch(Exception e){}
        }
        
        //schedule obj list
        List<Element> scheduleElementList = findElementByName(rootElement, ELEMENT_NAME_SCHEDULE);
        if(!scheduleElementList.isEmpty())
        {
            for(int i = 0; i < scheduleElementList.size(); i++)
            {
                Element scheduleElement = scheduleElementList.get(i);
                ScheduleData scheduleData = new ScheduleData();
                
                try
                {
                    // A boolean is true only for the text true in any letter case. action="True"
                    // gives true, while "yes", "1" or a missing attribute gives false, so unlike
                    // the numbers a bad value overwrites the default with false.
                    scheduleData.setAction("true".equals(scheduleElement.getAttribute("action").toLowerCase()));
                }
                catch(Exception e){}
                
                scheduleData.setId(scheduleElement.getAttribute("id"));
                scheduleData.setName(scheduleElement.getAttribute("name"));
                
                try
                {
                    // Times are parsed as long values; an empty or malformed attribute throws
                    // NumberFormatException and leaves the ScheduleData default in place.
                    scheduleData.setLastModifiedTime(Long.parseLong(scheduleElement.getAttribute("lastModifiedTime")));
                }
                catch(Exception e){}
                try
                {
                    scheduleData.setLastExecuteTime(Long.parseLong(scheduleElement.getAttribute("lastExecuteTime")));
                }
                catch(Exception e){}
                scheduleData.setPeriodType(scheduleElement.getAttribute("periodType"));
                
                try
                {
                    scheduleData.setSpecify("true".equals(scheduleElement.getAttribute("specify").toLowerCase()));
                }
                catch(Exception e){}
                scheduleData.setPeriod(scheduleElement.getAttribute("period"));
                
                try
                {
                    scheduleData.setLimitation("true".equals(scheduleElement.getAttribute("limitation").toLowerCase()));
                }
                catch(Exception e){}
                // The limitation window is read only when limitation is true, matching
                // saveDocument, which writes the two times only in that case.
                if(scheduleData.isLimitation())
                {
                    try
                    {
                        scheduleData.setLimitationStartTime(Long.parseLong(scheduleElement.getAttribute("limitationStartTime")));
                    }
                    catch(Exception e){}
                    try
                    {
                        scheduleData.setLimitationEndTime(Long.parseLong(scheduleElement.getAttribute("limitationEndTime")));
                    }
                    catch(Exception e){}
                }
                
                try
                {
                    scheduleData.setWeekend("true".equals(scheduleElement.getAttribute("weekend").toLowerCase()));
                }
                catch(Exception e){}
                // The five weekend flags are likewise read only when weekend is true, so with
                // weekend false they keep their defaults even if they are present in the file.
                if(scheduleData.isWeekend())
                {
                    try
                    {
                        scheduleData.setWeekendSaturday("true".equals(scheduleElement.getAttribute("weekendSaturday").toLowerCase()));
                    }
                    catch(Exception e){}
                    try
                    {
                        scheduleData.setWeekendSunday("true".equals(scheduleElement.getAttribute("weekendSunday").toLowerCase()));
                    }
                    catch(Exception e){}
                    try
                    {
                        scheduleData.setWeekendNextJob("true".equals(scheduleElement.getAttribute("weekendNextJob").toLowerCase()));
                    }
                    catch(Exception e){}
                    try
                    {
                        scheduleData.setWeekendPrevJob("true".equals(scheduleElement.getAttribute("weekendPrevJob").toLowerCase()));
                    }
                    catch(Exception e){}
                    try
                    {
                        scheduleData.setWeekendSkipJob("true".equals(scheduleElement.getAttribute("weekendSkipJob").toLowerCase()));
                    }
                    catch(Exception e){}
                }
                
                //job obj list
                List<Element> jobElementList = findElementByName(scheduleElement, ELEMENT_NAME_JOB);
                // Jobs must be direct children of their schedule, because findElementByName does
                // not descend further.
                if(!jobElementList.isEmpty())
                {
                    for(int j = 0; j < jobElementList.size(); j++)
                    {
                        Element jobElement = jobElementList.get(j);
                        JobData job = new JobData();
                        try
                        {
                            job.setLastExecuteTime(Long.parseLong(jobElement.getAttribute("lastExecuteTime")));
                        }
                        catch(Exception e){}
                        try
                        {
                            job.setLastModifiedTime(Long.parseLong(jobElement.getAttribute("lastModifiedTime")));
                        }
                        catch(Exception e){}
                        try
                        {
                            // logMode is an int; a bad value keeps the JobData default and the job
                            // is still added.
                            job.setLogMode(Integer.parseInt(jobElement.getAttribute("logMode")));
                        }
                        catch(Exception e){}
                        job.setStatus(jobElement.getAttribute("status"));
                        job.setName(jobElement.getAttribute("name"));
                        job.setPath(jobElement.getAttribute("path"));
                        // The input is the element's whole text content. That includes the CDATA
                        // section saveDocument writes, and also any whitespace text around it
                        // inside the job element.
                        job.setInput(jobElement.getTextContent());
                        try
                        {
                            job.setAction("true".equals(jobElement.getAttribute("action").toLowerCase()));
                        }
                        catch(Exception e){}
                            
                        // Adding under the jobList lock matches the lock saveDocument holds while
                        // it reads the same list.
                        synchronized(scheduleData.jobList)
                        {
                            scheduleData.jobList.add(job);
                        }
                    }
                }
                
                synchronized(scheduleMap)
                {
                    // Schedules are keyed by id, so a second schedule with the same id replaces
                    // the first. Ids already in the map but absent from the file are not removed
                    // here.
                    scheduleMap.put(scheduleData.id, scheduleData);
                }
            }
        }
        // loadInfo runs only after every schedule from the file has been put in the map.
        super.loadInfo();
    }
    
    @Override
    public boolean saveConfig()
    {
        // As in loadConfig, the setting must be a ScheduleFileSetting, and this cast is also
        // outside the try.
        ScheduleFileSetting setting = (ScheduleFileSetting)this.setting;
        boolean result = false;
        FileOutputStream fos = null;
        try
        {
            Document document = null;
            EnDOMParser domParser = new EnDOMParser(null);
            
            domParser.newDocument();
            document = domParser.getDocument();
            
            Element rootElement = document.createElement(ELEMENT_NAME_ROOT);
            rootElement.setAttribute("version", this.version);
            document.appendChild(rootElement);
            
            // saveDocument returns the largest lastModifiedTime among the schedules, or 0 when
            // there are none or none is above 0. For schedules at 1000 and 2500 it returns 2500,
            // which is then formatted into lastupdate.
            long lastUpdate = saveDocument(document, rootElement);
            // With nothing above 0 no lastupdate attribute is written; parseDocument never reads
            // it.
            if(lastUpdate > 0)
            {
                rootElement.setAttribute("lastupdate", EnUtility.getNowDate("yyyy-MM-dd HH:mm:ss.SSS", lastUpdate));
            }
            
            // The whole document is serialized to a string before the file is opened, so an error
            // here leaves the existing file untouched.
            String xml = XMLUtility.toStringElement(0, document, "UTF-8");
            
            // Opening the stream truncates the existing file before the new bytes are written.
            fos = new FileOutputStream(setting.configFile);
            // The bytes use the same UTF-8 encoding the serializer was given.
            fos.write(xml.getBytes("UTF-8"));
            fos.flush();
            // The result becomes true only once all bytes have been written and flushed; any
            // exception is logged and the result stays false.
            result = true;
        }
        catch(Exception e)
        {
            println(Messages.getString("ScheduleConfig.saveError", new Object[]{setting.configFile.getAbsolutePath()}), e);
        }
        finally
        {
            if(fos != null)
            {
                try{fos.close();}catch(Exception e){}
            }
        }
        return result;
    }
    
    private long saveDocument(Document document, Element rootElement)
    {
        //workPool obj
        Element workPoolElement = document.createElement(ELEMENT_NAME_WORKPOOL);
        // The pool size is written as decimal text, which parseDocument's parseInt reads back.
        workPoolElement.setAttribute("maxThreadPoolCount", new StringBuilder().append(maxThreadPoolCount).toString());
        rootElement.appendChild(workPoolElement);
        
        ScheduleData[] scheduleDataArray = null;
        synchronized(this.scheduleMap)
        {
            // The values are copied to an array under the map lock so that the lock is released
            // before the document is built. Schedules added or removed afterwards are not part of
            // this save.
            scheduleDataArray = this.scheduleMap.values().toArray(new ScheduleData[this.scheduleMap.size()]);
        }
        // This holds the running maximum of lastModifiedTime; because it starts at 0, values at or
        // below 0 never raise it.
        long lastUpdate = 0;
        if(scheduleDataArray != null)
        {
            //schedule obj list
            for(int i = 0; i < scheduleDataArray.length; i++)
            {
                Element scheduleElement = document.createElement(ELEMENT_NAME_SCHEDULE);
                rootElement.appendChild(scheduleElement);
                
                scheduleElement.setAttribute("action", new StringBuilder().append(scheduleDataArray[i].isAction()).toString());
                scheduleElement.setAttribute("id", scheduleDataArray[i].getId());
                scheduleElement.setAttribute("name", scheduleDataArray[i].getName());
                long lastModifiedTime = scheduleDataArray[i].getLastModifiedTime();
                if(lastModifiedTime > lastUpdate)
                {
                    lastUpdate = lastModifiedTime;
                }
                scheduleElement.setAttribute("lastModifiedTime", new StringBuilder().append(lastModifiedTime).toString());
                scheduleElement.setAttribute("lastExecuteTime", new StringBuilder().append(scheduleDataArray[i].getLastExecuteTime()).toString());
                scheduleElement.setAttribute("periodType", scheduleDataArray[i].getPeriodType());
                scheduleElement.setAttribute("specify", new StringBuilder().append(scheduleDataArray[i].isSpecify()).toString());
                scheduleElement.setAttribute("period", scheduleDataArray[i].getPeriod());
                
                scheduleElement.setAttribute("limitation", new StringBuilder().append(scheduleDataArray[i].isLimitation()).toString());
                // Optional attributes are written under the same flags that parseDocument checks,
                // so the saved file and the loader agree on which attributes exist.
                if(scheduleDataArray[i].isLimitation())
                {
                    scheduleElement.setAttribute("limitationStartTime", new StringBuilder().append(scheduleDataArray[i].getLimitationStartTime()).toString());
                    scheduleElement.setAttribute("limitationEndTime", new StringBuilder().append(scheduleDataArray[i].getLimitationEndTime()).toString());
                }
                scheduleElement.setAttribute("weekend", new StringBuilder().append(scheduleDataArray[i].isWeekend()).toString());
                if(scheduleDataArray[i].isWeekend())
                {
                    scheduleElement.setAttribute("weekendSaturday", new StringBuilder().append(scheduleDataArray[i].isWeekendSaturday()).toString());
                    scheduleElement.setAttribute("weekendSunday", new StringBuilder().append(scheduleDataArray[i].isWeekendSunday()).toString());
                    scheduleElement.setAttribute("weekendNextJob", new StringBuilder().append(scheduleDataArray[i].isWeekendNextJob()).toString());
                    scheduleElement.setAttribute("weekendPrevJob", new StringBuilder().append(scheduleDataArray[i].isWeekendPrevJob()).toString());
                    scheduleElement.setAttribute("weekendSkipJob", new StringBuilder().append(scheduleDataArray[i].isWeekendSkipJob()).toString());
                }
                
                //job obj list
                synchronized(scheduleDataArray[i].jobList)
                {
                    // Jobs are written in list order while holding the jobList lock, the same lock
                    // parseDocument takes when adding to the list.
                    for(int j = 0; j < scheduleDataArray[i].jobList.size(); j++)
                    {
                        Element jobElement = document.createElement(ELEMENT_NAME_JOB);
                        scheduleElement.appendChild(jobElement);
                        
                        JobData jobData = scheduleDataArray[i].jobList.get(j);
                        jobElement.setAttribute("lastExecuteTime", new StringBuilder().append(jobData.lastExecuteTime).toString());
                        jobElement.setAttribute("lastModifiedTime", new StringBuilder().append(jobData.lastModifiedTime).toString());
                        jobElement.setAttribute("logMode", new StringBuilder().append(jobData.logMode).toString());
                        jobElement.setAttribute("status", jobData.status);
                        jobElement.setAttribute("action", new StringBuilder().append(jobData.isAction()).toString());
                        jobElement.setAttribute("name", jobData.getName());
                        jobElement.setAttribute("path", jobData.getPath());
                        // The input goes into a CDATA section so that markup characters in it stay
                        // text; parseDocument reads it back through getTextContent.
                        jobElement.appendChild(jobElement.getOwnerDocument().createCDATASection(jobData.input));
                    }
                }
            }
        }
        return lastUpdate;
    }
    
    
    //util method===========================================================================================================
    
    protected List<Element> findElementByName(Element element, String name)
    {
        // Collects only direct child elements whose node name equals name exactly, in document
        // order. Deeper descendants are skipped, and when nothing matches the result is an empty
        // list, never null.
        List<Element> list = new ArrayList<Element>();
        NodeList nodeList = element.getChildNodes();
        if(nodeList != null && nodeList.getLength() > 0)
        {
            for(int i = 0; i < nodeList.getLength(); i++)
            {
                Node n = nodeList.item(i);
                if(n instanceof Element && n.getNodeName().equals(name))
                {
                    list.add((Element)n);
                }
            }
        }
        return list;
    }
    
    @Override
    public void destroy()
    {
        // Shutting down writes the current configuration back; the save's success flag is ignored
        // here.
        saveConfig();
    }
}
