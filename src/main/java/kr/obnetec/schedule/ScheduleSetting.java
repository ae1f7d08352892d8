/*
 * Base for schedule settings: it keeps the setting string and the option map, reads logicPath from
 * the map, and declares the init, destroy and resultSave steps that a concrete setting supplies.
 */
package kr.obnetec.schedule;

import java.util.LinkedList;
import java.util.Map;

public abstract class ScheduleSetting
{
    public String              setting;
    public String              logicPath;
    public Map<String,String>  map;
    
    
    //constructor ==========================================================================================================
    
    public ScheduleSetting(String setting, Map<String, String> map)
    {
        this.setting = setting;
        this.map     = map;
        // The map must be non-null; a missing logicPath key leaves logicPath null.
        this.logicPath   = map.get("logicPath");
    }
    
    
    //abstract method======================================================================================================
    
    public abstract void init() throws Exception;
    
    public abstract void destroy() throws Exception;
    
    public abstract void resultSave(String fileFixName, LinkedList<ResultPacketData> resultList) throws Exception;
}
