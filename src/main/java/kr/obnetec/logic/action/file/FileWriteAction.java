/*
 * Writes one packet to a file. Field data comes from a Map stored under the action id, filled in
 * by expressions from the "_MAPPING_" properties. Without mappings and without such a Map, the
 * whole variable map is used. `formatPacket` turns the Map into packet data using the handler
 * built from `packetPath` and the "send" formatter. The data is written in HTTP form when the
 * formatter is an `HttpPacketFormatter` and plainly otherwise, then flushed. A `TitledMap` with
 * the write length and data then replaces the value under the id. File reuse and closing follow
 * the same rules as `FileReadAction`.
 */
package kr.obnetec.logic.action.file;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kr.obnetec.common.Substitution;
import kr.obnetec.common.TitledMap;
import kr.obnetec.expression.ExpressionResolver;
import kr.obnetec.log.BaseLogger;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.logic.LogicException;
import kr.obnetec.logic.LogicExecuteContext;
import kr.obnetec.logic.LogicHandler;
import kr.obnetec.logic.action.net.IoAction;
import kr.obnetec.logic.action.net.PacketIoAction;
import kr.obnetec.net.Formatter;
import kr.obnetec.net.InvalidContentTypeException;
import kr.obnetec.net.NetData;
import kr.obnetec.net.http.HttpPacketFormatter;
import kr.obnetec.packet.PacketHandler;
import kr.obnetec.util.EnBeanUtility;
import kr.obnetec.util.EnUtility;

public class FileWriteAction extends FileAction
{
    public static final String PACKET_PATH_PROPS_NAME = "packetPath";

    /**
     * A property such as "_MAPPING_name" whose value is an expression fills the field "name".
     */
    public static final String MAPPING_FIELD_PREFIX = "_MAPPING_";

    /**
     * Equals 9, the length of "_MAPPING_".
     */
    public final static int MAPPING_FIELD_PREFIX_LENGTH = MAPPING_FIELD_PREFIX.length();

    private String fileName;

    private Formatter formater;

    /**
     * Resolved against the variables inside `makePacketHandler` on every run.
     */
    private Substitution packetPath;

    /**
     * Stays null when no mapping property exists. As a `HashMap`, it does not keep the property
     * order.
     */
    private Map<String, ExpressionResolver> mappingTable;

    @Override
    public void init(LogicHandler handler, String id, Map<String, String> properties) throws LogicException
    {
        super.init(handler, id, properties);
        fileName = properties.get(FILE_PROPS_NAME);
        // Forces write mode, overriding any configured `mode` property.
        mode = "w";

        String fType = "send";
        String cName = properties.get(fType+".formaterClassName");
        if(EnUtility.isBlank(cName))
            throw new LogicException(Messages.getString("FileAction.formatterIsNull"));

        if(handler != null && !handler.isUiValidator())
        {
            this.formater = IoAction.makeFormatter(fType, properties);
            if(this.formater == null)
                throw new LogicException(Messages.getString("FileAction.formatterInvalid", cName));
        }
        packetPath = new Substitution(properties.get(PACKET_PATH_PROPS_NAME));

        // Field Mapping 정보가 있다면 처리를 위해서 map을 생성
        String[] keys = properties.keySet().toArray(new String[0]);
        for(String key : keys)
        {
            if(key.startsWith(MAPPING_FIELD_PREFIX))
            {
                String value = properties.get(key);
                // For example, "_MAPPING_user.name" gives the field "user.name".
                String field = key.substring(MAPPING_FIELD_PREFIX_LENGTH);
                // Created even when there is no handler. In that case it stays empty but non-null,
                // and `executeAction` still takes the mapping branch.
                if(mappingTable == null)
                    mappingTable = new HashMap<String, ExpressionResolver>();
                
                if(handler != null)
                {
                    try
                    {
                        // Each expression is parsed once in `init` with the handler's keyword
                        // table. A parse failure becomes a `LogicException` that names the
                        // expression.
                        mappingTable.put(field, new ExpressionResolver(value, handler.getKeyWordTable()));
                    }
                    catch(Exception e)
                    {
                        throw new LogicException(Messages.getString("FileWriteAction.expressionError", value), e);
                    }                
                }
            }
        }
    }
    
    @Override
    public String validateError()
    {
        String message = super.validateError();
        if(message != null)
            return message;
        
        if(EnUtility.isBlank(properties.get(FILEPATH_PROPS_NAME)) && EnUtility.isBlank(properties.get(FILE_PROPS_NAME)))
            return Messages.getString("FileAction.pathBlank");

        // A packet definition path is required because formatting needs a `PacketHandler`.
        if(EnUtility.isBlank(properties.get(PACKET_PATH_PROPS_NAME)))
            return Messages.getString("FileWriteAction.sendPacketPathIsBlank");

        return null;
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public String executeAction(Map<String, Object> variables, ExecuteMonitor monitor, LogicExecuteContext context) throws Exception
    {
        boolean fileCreated = false;
        boolean completed = false;
        BaseFileWrapper fileWrapper = null;
        try
        {
            // A reused wrapper leaves `fileCreated` false, so the finally block does not close it.
            if(!EnUtility.isBlank(fileName))
            {
                Object object = variables.get(fileName);
                if(object != null && object instanceof BaseFileWrapper)
                    fileWrapper = (BaseFileWrapper)object;
            }
            if(fileWrapper == null)
            {
                fileCreated = true;
                fileWrapper = getFile(variables, monitor);
            }
            if(monitor != null && monitor.isLogModDebug())
                monitor.debug(Messages.getString("FileAction.fileOpen", fileWrapper));
            
            Map<String, Object> map = null;
            
            // 전문 데이터가 Map 형식인지 확인한다.
            Object actionData = variables.get(id);
            // Only a Map under the id is used. Any other value is ignored.
            if(actionData != null && actionData instanceof Map)
                map = (Map<String, Object>)actionData;
            
            // 매핑 정보에 의해서 데이터를 구성한다.
            if(mappingTable != null)
            {
                // With mappings but no input Map, the fields are collected into a new
                // insertion-ordered map.
                if(map == null)
                    map = new LinkedHashMap<String, Object>();
                
                boolean isDebug = monitor != null && monitor.isLogModDebug();
                Map<String, Object> mappingDebug = isDebug ? new LinkedHashMap<String, Object>() : null;
                for(String field : mappingTable.keySet().toArray(new String[mappingTable.size()]))
                {
                    ExpressionResolver resolver = mappingTable.get(field);
                    if(resolver != null)
                    {
                        Object vObject = resolver.evaluate(variables);
                        // The field name is resolved against the variables too, so a mapping key
                        // can depend on runtime values.
                        String tField = EnUtility.getFixedString(field, variables);
                        if(mappingDebug != null)
                            mappingDebug.put(tField, vObject);

                        // 매핑 필드에 해당 값을 설정
                        EnBeanUtility.setFieldValueDrillDown(map, tField, vObject);
                    }
                }

                // Logs the evaluated values alongside the resulting map.
                if(isDebug)
                    monitor.debug(Messages.getString("FileWriteAction.mappingValue", mappingDebug, map));
            }
            // 매핑 정보가 없다면 로직 변수를 그대로 사용한다.
            else
            {
                // The variable map itself is formatted, not a copy.
                if(map == null)
                    map = variables;
            }
            
            Object data = null;
            
            // 컨텐츠 타입과 엔코딩을 구한다.
            String contentType = formater.getContentType();
            String contentEncoding = formater.getContentEncoding();

            // 패킷 핸들러
            PacketHandler packetHandler = PacketIoAction.makePacketHandler(handler, variables, monitor, packetPath);

            // Map 데이터로 구성된 전문을 포맷에 맞게 패킷 포맷 데이터로 변경한다.
            try
            {
                // Converts the Map into packet data according to the content type and encoding.
                data = NetData.formatPacket(packetHandler, contentType, map, contentEncoding);
            }
            catch(InvalidContentTypeException e)
            {
                throw new LogicException(Messages.getString("FileWriteAction.invalidContentType", contentType));
            }
            
            int writeLength = 0;

            // Http 패킷으로 전문을 구성해야 하는 경우 실행
            if(formater instanceof HttpPacketFormatter)
            {
                HttpPacketFormatter httpFormatter = (HttpPacketFormatter)formater;
                // Each HTTP setting is resolved against the variables on every write.
                String protocol = EnUtility.getFixedString(httpFormatter.getProtocol(), variables);
                String version = EnUtility.getFixedString(httpFormatter.getVersion(), variables);
                String url = EnUtility.getFixedString(httpFormatter.getUrl(), variables);
                String resultCode  = EnUtility.getFixedString(httpFormatter.getResultCode(), variables);
                String resultMessage  = EnUtility.getFixedString(httpFormatter.getResultMessage(), variables);

                Map<String, String> headerTable = httpFormatter.getUserDefineHeaderValueTable();
                Map<String, String> headerValues = null;
                // Header values are resolved one by one into an ordered map. With no header table,
                // null is passed on.
                if (headerTable != null) {
                    headerValues = new LinkedHashMap<String, String>();
                    for (String key : headerTable.keySet().toArray(new String[headerTable.size()])) {
                        headerValues.put(key, EnUtility.getFixedString(headerTable.get(key), variables));
                    }
                }
                writeLength = httpFormatter.packetWrite(fileWrapper, data, protocol, version, url, resultCode, resultMessage, headerValues, null);
            }
            // 일반적인 전문 포맷에 따라서 전문을 기록한다.
            else
            {
                writeLength = formater.packetWrite(fileWrapper, data);
            }
            // Flushed after every write, including writes to a reused wrapper that stays open.
            fileWrapper.flush();

            if(monitor != null && monitor.isLogModDebug())
                monitor.debug(Messages.getString("FileWriteAction.writeDone", writeLength, fileWrapper));
            // Receives true only when at least one byte was reported written.
            TitledMap resultMap = new TitledMap(writeLength > 0);
            resultMap.put("writeLength", writeLength);
            resultMap.put("data", data);
            // The result replaces the input Map stored under the id.
            variables.put(id, resultMap);
            // Set last, so the finally block can tell a normal finish from an exception.
            completed = true;
        }
        finally
        {
            // A close failure is thrown only when no exception is already leaving the try block.
            if(fileCreated && fileWrapper != null)
            {
                try
                {
                    fileWrapper.close(monitor);
                }
                catch (Exception e)
                {
                    if(completed)
                        throw new LogicException(BaseLogger.makeErrorMessage(Messages.getString("FileWriteAction.fileCloseFail", fileWrapper), e), e);
                }
            }
        }
        // Always null, so no next element is chosen here.
        return null;
    }
}
