/*
 * Holds the file-based schedule settings. The constructor copies configPath, configName,
 * resultPath and encoding from the map. init turns these into directories and the config file that
 * ScheduleFileConfigManager reads and writes, and when that file is absent it seeds it from a
 * bundled resource. init must run before configFile is used, including by toString.
 */
package kr.obnetec.schedule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Map;

public class ScheduleFileSetting extends ScheduleSetting
{
    public String     configPath;
    public String     configName;
    public String     resultPath;
    public String     encoding;
    public File       configDir;
    public File       configFile;
    public File       resultDir;
    
    
    //constructor ==========================================================================================================
    
    public ScheduleFileSetting(String setting, Map<String, String> map)
    {
        // The map must not be null. A key absent from it leaves the matching field null, and init
        // then throws on new File(null).
        super(setting, map);
        this.configPath  = map.get("configPath");
        this.configName  = map.get("configName");
        this.resultPath  = map.get("resultPath");
        this.encoding    = map.get("encoding");
    }
    
    
    //overriding method=====================================================================================================
    
    @Override
    public void init() throws Exception
    {
        this.resultDir = new File(this.resultPath);
        if(!this.resultDir.exists())
        {
            // mkdirs also creates missing parent directories; its result is not checked.
            this.resultDir.mkdirs();
        }
        this.configDir = new File(this.configPath);
        if(!this.configDir.exists())
        {
            this.configDir.mkdirs();
        }
        this.configFile = new File(this.configDir, this.configName);
        // An existing config file is kept as it is; the default is copied only when no file is
        // present.
        if(this.configFile.exists())
        {
            return ;
        }
        
        
        //build default config file........................................................................................
        InputStream is = null;
        FileOutputStream fos = null;
        try
        {
            is = getClass().getResourceAsStream(configName);
            // The default comes from a resource with the config file's name, looked up relative to
            // this class's package when the name has no leading slash. If the resource is missing,
            // the stream is null and this call throws; the empty catch then lets init return
            // without creating a file.
            byte[] data = is.readAllBytes();
            // The output file is opened only after the resource has been fully read, so a failed
            // read creates no empty file.
            fos = new FileOutputStream(this.configFile);
            fos.write(data);
            fos.flush();
        }
        catch(Throwable e)
        {
        }
        finally
        {
            if(is != null)
            {
                try{is.close();}catch(Exception e){}
            }
            if(fos != null)
            {
                try{fos.close();}catch(Exception e){}
            }
        }
    }
    
    @Override
    public void destroy() throws Exception
    {
    }
    
    
    //method===============================================================================================================

    @Override
    public void resultSave(String resultPath, LinkedList<ResultPacketData> resultList)
    {
    }
    
    @Override
    public String toString()
    {
        return this.configFile.getAbsolutePath();
    }
}
