package kr.obnetec.framework;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import kr.obnetec.acl.Client;
import kr.obnetec.event.EventManager;
import kr.obnetec.framework.event.EventProcessorManager;
import kr.obnetec.framework.plugin.Plugin;
import kr.obnetec.framework.plugin.PluginManager;
import kr.obnetec.framework.resource.Resource;
import kr.obnetec.framework.resource.ResourceManager;
import kr.obnetec.log.Logger;
import kr.obnetec.management.mbean.MBeanAttributeMethod;
import kr.obnetec.management.mbean.MBeanOperation;
import kr.obnetec.util.EnUtility;
import kr.obnetec.xml.EnDOMParser;
import kr.obnetec.xml.XMLUtility;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * <pre>
 * 설정 정보를 가지고 있는 기본 클래스<br>
 * 설정 XML 파일을 읽고 기록한다.
 * </pre>
 */
public class BaseConfig 
{
	public final static String DEFAULT_ENCODING = "UTF-8";
	
	/**
	 * 노드 ROOT 명
	 */
	public final static String ROOT_NAME = "config";
	
	/**
	 * <pre>
	 * 백업 파일의 최대 보관개수<br>
	 * config.xml 파일의 최대 보관 백업 개수를 지정한다.<br>
	 * 이 값을 변경하는 경우 config.xml을 저장하는 방식에 대해 분석해보고 적용하기 바란다. 
	 * </pre>
	 */
	public final static int MAX_BACKUP_SIZE = 50;
  
  /**
   * Config 파일 URL
   */
  protected String configFileUrl;

  /**
   * Config 파일
   */
  protected File configFile;

  /**
   * 파일 수정시간
   */
  protected long lastmodified;

  /**
   * Config 파일 버전
   */
  protected String version;

  /**
   * 동작모드 (D/P)
   */
  protected String mode;
  
  /**
   * Config 파일 설명
   */
  protected String description;
  
  /**
   * 로거
   */
  protected Logger logger;
  
  /**
   * <pre>
   * Non-Fatal 예외 List
   * 장애발생시 서버가 종료되는 것은 막지만 해당 모듈의 상태가 비정상으로 바뀔 수 있는 예외
   * </pre>
   */
  protected final List<Exception> initExceptionList = new ArrayList<Exception>();
  
  /**
   * 플러그인 관리자
   */
  private PluginManager pluginManager;
  private ResourceManager resourceManager;
  private EventProcessorManager eventProcessorManager;
  
  /**
   * 생성자
   * @param configFileUrl Config파일 URL
   */
  public BaseConfig(String configFileUrl)
  {
    this.configFileUrl = configFileUrl;
    if (configFileUrl != null && 
        configFileUrl.toLowerCase().startsWith("file://")) {
    	// 로컬 파일 
    	configFile = new File(configFileUrl.substring(7));
    }
  }
  
  /**
   * Config 파일 버전을 가져온다.
   * @return Config 파일 버전
   */
  @MBeanAttributeMethod
  public String getVersion()
  {
    return version;
  }

  /**
   * 동작모드(D/P)를 가져온다.
   * 
   * @return 동작모드(D/P)
   */
  @MBeanAttributeMethod
  public String getMode()
  {
    return mode;
  }

  /**
   * 동작모드를 지정한다.
   * 
   * @param mode 동작모드(D/P)
   */
  @MBeanAttributeMethod
  public void setMode(String mode)
  {
      this.mode = mode;
  }

  /**
   * 동작모드를 가져온다.
   * 
   * @return 동작모드(Development/Production)
   */
  @MBeanAttributeMethod
  public String getModeString()
  {
    if ("D".equals(mode)) return Messages.getString("BaseBranding.modeDev");
    else if ("P".equals(mode)) return Messages.getString("BaseBranding.modeProd");
    return Messages.getString("BaseBranding.modeUnknown");
  }

  /**
   * Config 파일 URL을 가져온다.
   * @return Config 파일 URL
   */
  @MBeanAttributeMethod
  public String getConfigFileUrl()
  {
    return configFileUrl;
  }

  /**
   * Config XML 파일을 읽는다.
   * @return Config XML 파일에서 읽어온 데이터
   */
  public byte[] getConfigXmlData() throws IOException
  {
	if (EnUtility.isBlank(configFileUrl)) return null;
    InputStream is = null;
    
    // A value without "://" is a classpath resource. lastmodified is not updated, so isModified()
    // stays false for it.
    if (configFileUrl.indexOf("://") == -1)
    {
      // 클래스패스 리소스
      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      // Falls back from the context loader to this class's loader, then to
      // Class.getResourceAsStream.
      if (cl == null)
        cl = BaseConfig.class.getClassLoader();
      if (cl == null)
        is = BaseConfig.class.getResourceAsStream(configFileUrl);
      else
        is = cl.getResourceAsStream(configFileUrl);
    }
    else if (configFile != null)
    {
      is = new FileInputStream(configFile);
      // The timestamp is recorded at read time and later compared by isModified().
      lastmodified = configFile.lastModified();
    }
    else
    {
      URL url = new URL(configFileUrl);
      URLConnection connection = url.openConnection();
      Object content = connection.getContent();
      // Content that is not an InputStream makes this method return null.
      if (content instanceof InputStream)
        is = (InputStream) content;
      // 0 when the server sends no Last-Modified header.
      lastmodified = connection.getHeaderFieldDate("Last-Modified", 0L);
    }
    
    if (is == null)
      return null;

    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      EnUtility.moveStreamData(is, baos);
      return baos.toByteArray();
    }
    finally
    {
      if (is != null)
      {
        try { is.close(); } catch (Exception e) {}
      }
    }
  }

  /**
   * Config 파일 내용을 가져온다.
   * @param encoding Config 파일 Encoding (null이면 Default 플랫폼 인코딩 사용)
   * @return Config 파일 내용
   * @throws IOException
   */
  @MBeanOperation
  public String getConfigXml(String encoding) throws IOException
  {
    byte[] binary = getConfigXmlData();
    if (binary == null) return null;

    // A blank encoding decodes with the platform default charset.
    if (!EnUtility.isBlank(encoding))
      return new String(binary, encoding);
    else
      return new String(binary);
  }
  
  /**
   * XML 정보가 변경되었는지 확인한다.
   * @return true : 변경됨, false : 변경되지 않음
   */
  @MBeanAttributeMethod
  public boolean isModified() throws Exception
  {
    // No recorded timestamp, such as never read, classpath, or no header, always means unmodified.
    if (lastmodified <= 0) 
    	return false;
    
    long newModified = 0;
    if (configFile != null)
    {
      newModified = configFile.lastModified();
    }
    else 
    {
      if (configFileUrl != null && configFileUrl.indexOf("://") != -1)
      { // Config 파일이 URL인 경우
        URL url = new URL(configFileUrl);
        URLConnection connection = url.openConnection();
        // The content is fetched before the header is read.
        Object content = connection.getContent();
        
        newModified = connection.getHeaderFieldDate("Last-Modified", 0L);
        if (content instanceof InputStream)
          try { ((InputStream) content).close(); } catch (Exception e) {}
      }
      else {
    	  // Config파일의 경로를 이해할 수 없음
    	  return false;
      }
    }
    
    // Only a strictly newer timestamp counts as modified.
    if (lastmodified < newModified)
      return true;

    return false;
  }

  /**
   * <pre>
   * 주어진 노드의 하위 항목을 모두 제거한다.
   * 주어진 노드의 getChildNodes() 메소드의 NodeList를 가져와서 하위의 모든 노드를 삭제한다.
   * 즉 하위 트리가 완전히 삭제 된다. 
   * </pre>
   * @param node 하부 구조를 제거할 노드
   */
  public static void removeAllChildren(Node node)
  {
    NodeList nodeList = node.getChildNodes();
    // A node with no children is left untouched.
    if (nodeList == null || nodeList.getLength() <= 0) return;
    int length = nodeList.getLength();
    // Removes from the end because the NodeList is live. Removing from the front would shift the
    // later items down and skip every other child.
    for (int i = length - 1; i >= 0; --i)
    {
      Node child = nodeList.item(i);
      node.removeChild(child);
    }
  }

  /**
   * <pre>
   * Property 형태의 Node에서 값을 가져온다.
   * Property Node의 값은 value애트리뷰트로도 설정하거나 하부 텍스트로도 설정할 수 있다.
   * 예)
   *   aaa는 value 애트리뷰트로 설정된 값을 선택하고
   *   bbb는 하부 텍스트로 노드의 값이 설정되어 있으므로 하부 텍스트를 선택한다.
   * &lt;property name="aaa" value="1234"/&gt;
   * &lt;property name="bbb"&gt;5678&lt;/property&gt;
   * 
   * 하부에 value 애트리뷰트 또는 하부 텍스트 두가지 형태로 존재하지 않을 경우 null을 리턴할 것이므로
   * 이 경우에 대해 Default 값을 사용하려면 본 메소드 호출 후 null여부를 
   * 판별한 후 직접 Default값을 사용하기 바란다.
   * </pre>
   * @param element 값을 가져올 Node(null이면 null을 리턴한다)
   * @return 설정된 값(설정된 값이 없으면 null을 리턴한다)
   */
  public static String getPropertyValue(Element element)
  {
    if (element == null) return null;
    
    // An existing value attribute wins even when empty, and the child text is then ignored.
    Attr attrNode = element.getAttributeNode("value");
    String value = null;
    if (attrNode == null)
    {
      // 하부 text로 값이 설정 된다면
      NodeList nodeList = element.getChildNodes();
      if (nodeList.getLength() == 0) return null;
      // Only the first child node is read. For an element child getNodeValue() is null, and text
      // split over several child nodes returns just the first part.
      value = nodeList.item(0).getNodeValue();
    }
    else {
      // value attibute
      value = element.getAttribute("value");
    }
    return value;
  }
  
  /**
   * <pre>
   * 주어진 element에 값을 설정한다.
   * 값은 value애트리뷰트 또는 하부 텍스트로도 설정할 수 있다. 
   * 여러줄 또는 TAB이 포함된 값은 value속성 대신 하부 텍스트 
   * (child CDATASection)로 설정된다. getPropertyValue()로 읽을 수 있도록 
   * 반드시 본 메쏘드로 설정해야 한다.
   * </pre>
   * @param element 값을 설정할 Node(null이면 메소드를 실행하지 않는다)
   * @param value 값
   */
  public static void setPropertyValue(Element element, String value)
  {
    if (element == null) return;
    
    // Both forms are cleared first so exactly one remains. A leftover attribute would otherwise
    // shadow new CDATA text in getPropertyValue.
    removeAllChildren(element);
    element.removeAttribute("value");
    // XML attribute normalization turns newlines and tabs into spaces when parsed, so such values
    // go into CDATA to survive a round trip.
    if (EnUtility.isMultiLine(value) || EnUtility.existTab(value))
    {
      // 여러줄 텍스트 또는 TAB이 존재하면 CDATA 속성으로 사용한다.
      element.appendChild(
        element.getOwnerDocument().createCDATASection(value));
    }
    else {
      element.setAttribute("value", value);
    }
  }
  
  /**
   * Config 설정값의 변경 이력을 log 디렉토리의 ${config자신의파일명}.log파일에 남긴다. 
   * 이력 파일이 존재하지 않으면 ${config자신의파일명}.log파일을 새로 생성한다. 
   * Config 파일이 디렉토리라면 즉시 리턴한다.
   * @param where '어디'에 해당하는 문자열
   * @param name '무엇'에 해당하는 문자열
   * @param oldValue '이전상태'에 해당하는 문자열 객체(문자열은 \t, \r, \n가 각각 \\t, \\r, \\n로 치환된다.)
   * @param newValue '이후상태'에 해당하는 문자열 객체(문자열은 \t, \r, \n가 각각 \\t, \\r, \\n로 치환된다.)
   */
  public void printModifyLog(String where, String name, Object oldValue, Object newValue)
  {
	  printModifyLog(where, name, oldValue, newValue, logger);
  }
  
  public void printModifyLog(String where, String name, Object oldValue, Object newValue, Logger logger)
  {
	  // Same reference, both null, or equal values mean nothing changed and nothing is logged.
	  if (oldValue == newValue || (oldValue != null && oldValue.equals(newValue)))
	  {
		  // 변경사항이 아무것도 없으면 로그를 남기지 않는다.
		  return;
	  }
	  
	  Client sInfo = Client.getThreadLocalData();
	  String client = "-";
	  String user = "-";
	  if (sInfo != null)
	  {
		  client = sInfo.clientAddress;
		  user = sInfo.getId();
	  }
	  
	  // A thread Client with a null address suppresses both the history file and the alarm. This
	  // return happens before the try, so finally does not run.
	  if (client == null) return;
	  
	  FileOutputStream fos = null;
	  try
	  {
		  File file = configFile;
		  // This return and the one in catch both still pass through finally. The alarm and info
		  // message are emitted even when nothing reached the history file, as for a config that
		  // is not a local file.
		  if (file == null || (file.exists() && !file.isFile())) return;
		  
		  // The history goes into a "log" directory beside the config path, created on demand.
		  File logRoot = new File(file.getParentFile(), "log");
		  if (!logRoot.exists()) logRoot.mkdirs();
		  
		  File logFile = new File(logRoot, file.getName() + ".log");
		  fos = new FileOutputStream(logFile, true /* append */);
		  
		  StringBuffer buffer = new StringBuffer();
		  
		  // Checked after opening in append mode, which creates the file. A new or empty file
		  // therefore gets the title line exactly once.
		  if (logFile.length() == 0)
		  {
			  buffer.append(Messages.getString("BaseConfig.propertyChangeLogTitle")).append("\n");
		  }
		  
		  buffer.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).append("\t");
		  buffer.append(where).append("\t");
		  buffer.append(name).append("\t");
		  buffer.append(client).append("\t");
		  buffer.append(user).append("\t");
		  // Escaping keeps each change on one tab-separated line. Non-String values are written
		  // through their toString().
		  if (oldValue instanceof String)
		  {
			  oldValue = EnUtility.replaceString((String)oldValue, "\n", "\\n");
			  oldValue = EnUtility.replaceString((String)oldValue, "\r", "\\r");
			  oldValue = EnUtility.replaceString((String)oldValue, "\t", "\\t");
		  }
		  if (newValue instanceof String)
		  {
			  newValue = EnUtility.replaceString((String)newValue, "\n", "\\n");
			  newValue = EnUtility.replaceString((String)newValue, "\r", "\\r");
			  newValue = EnUtility.replaceString((String)newValue, "\t", "\\t");
		  }
		  buffer.append(oldValue).append("\t");
		  buffer.append(newValue);
		  buffer.append("\n");
		  
		  // Encoded with the platform default charset, not DEFAULT_ENCODING.
		  fos.write(buffer.toString().getBytes());
	  }
	  catch (Throwable e) 
	  {
		  // Failures go to this.logger, not the logger parameter.
		  if (this.logger != null)
			  this.logger.error(Messages.getString("BaseConfig.propertyChangeLogError"), e);
		  
		  return;
	  }
	  finally
	  {
		  if (fos != null)
		  {
			  try { fos.close(); }
			  catch (Exception e) {}
		  }
		  
		  String message = null;
		  // The "-" old value is the marker passed by saveConfig(String, File). It selects the
		  // shorter message that omits name and oldValue.
		  if ("-".equals(oldValue))
		  {
			  message = Messages.getString("BaseConfig.propertyChanged2", 
					  new Object[]{where, newValue + "", client, user});
		  }
		  else
		  {
			  message = Messages.getString("BaseConfig.propertyChanged", 
					  new Object[]{where, name, oldValue, newValue, client, user});
		  }
		  // 알람 출력
		  EventManager.information(message, "CONFIG");
		  // 로거에도 기록
		  if (logger != null)
		  {
			  // Uses the parameter, so a caller passing null keeps the message out of any logger.
			  logger.info(message);
		  }
	  }
  }

  /**
   * Logger 속성을 읽는다.
   * @param element Logger 설정에 필요한 데이터를 가지고 있는 Element
   */
  protected void readLogger(Element element)
  {
    String mode = element.getAttribute("mode");
    try {
      Logger.logMode = Integer.parseInt(mode);
    } catch (Exception e) {
    	// A non-numeric global mode gives 3 for "on" and 1 otherwise. Per-logger entries at 517
    	// fall back to 0 instead.
    	Logger.logMode = "on".equals(mode)? 3: 1;
    }
    // Only the exact text "true" enables append.
    Logger.logAppend = "true".equals(element.getAttribute("append"));
    Logger.logFilePath = element.getAttribute("path");
    // Missing attributes arrive as "" and fail to parse. The previous static value is then kept
    // instead of being reset.
    try { Logger.rollingType = Integer.parseInt(element.getAttribute("size")); } catch (Exception e) {}
    try { Logger.maxFileSize = Integer.parseInt(element.getAttribute("maxFileSize")); } catch (Exception e) {}
    try { Logger.maxFileCount = Integer.parseInt(element.getAttribute("maxFileCount")); } catch (Exception e) {}
    // getElementsByTagName matches descendants at any depth, not only direct children.
    NodeList loggerList = element.getElementsByTagName("logger");
    if (loggerList == null || loggerList.getLength() <= 0) {
      // 개별 로거 정보가 없으면 종료
      return;
    }
    for (int j = 0; j < loggerList.getLength(); j++) {
      Element loggerElement = (Element) loggerList.item(j);
      int value = 0;
      mode = loggerElement.getAttribute("mode");
      try {
        value = Integer.parseInt(mode);
      } catch (Exception e) {
        value = "on".equals(mode)? 3: 0;
      }
      Logger.setLoggerMode(loggerElement.getAttribute("name"), value);
    }
  }
  
  /**
   * Logger 속성을 기록한다.
   * @param element Logger 설정에 필요한 데이터를 기록할 Element
   */
  protected void saveLogger(Element element)
  {
    // The "size" attribute carries the rolling type, matching what readLogger parses from "size".
    element.setAttribute("mode", Logger.logMode + "");
    element.setAttribute("append", Logger.isLogAppend() + "");
    element.setAttribute("path", Logger.getLogFilePath());
    element.setAttribute("size", Logger.getRollingType() + "");
    element.setAttribute("maxFileSize", Logger.maxFileSize + "");
    element.setAttribute("maxFileCount", Logger.maxFileCount + "");
    // Children are removed after the attributes are set and rebuilt only from the names Logger
    // currently knows.
    removeAllChildren(element);
    String[] loggerNames = Logger.getLoggerNames();
    for (int i = 0; i < loggerNames.length; i++) {
    	String loggerName = loggerNames[i];
      Element loggerElement = 
        element.getOwnerDocument().createElement("logger");
      loggerElement.setAttribute("name", loggerName);
      loggerElement.setAttribute("mode", Logger.getLoggerMode(loggerName) + "");
      element.appendChild(loggerElement);
    }
  }
  
  /**
   * PluginManager객체를 생성한다. 필요에 의해 PluginManager를 상속해서 
   * 별도 구현할 경우 이 메소드를 재정의하면 된다.
   * @return PluginManager객체
   * @exception Exception 생성 중 예외 발생시 예외 리턴
   */
  protected PluginManager makePluginManager() throws Exception
  {
	  return new PluginManager(this);
  }
  
  /**
   * Property를 이용하여 플러그인 속성을 읽는다.
   * 
   * @param element Property를 이용하여 만들어진 플러그인 설정 Element
   * @param parentFile Config 파일 Root
   * @exception Exception 처리 중 예외 발생시 예외 리턴
   */
  protected void readPlugin(Element element, File parentFile) throws Exception
  {
    // A fresh manager is built on every read. A null result skips the whole section, including the
    // action/statistics defaults at 658.
    pluginManager = makePluginManager();
    if (pluginManager == null) return;
    
    pluginManager.initClassLoader(element.getAttribute("classpath"), parentFile);
    pluginManager.setAutoReload("true".equals(element.getAttribute("autoReload")));
    //
    // 플러그인 로딩
    //
    NodeList pluginList = element.getChildNodes();
    Node n;
    if (pluginList != null && pluginList.getLength() > 0)
    {
      for (int j = 0; j < pluginList.getLength(); j++)
      {
        n = pluginList.item(j);
        if (!(n instanceof Element) || !"plugin".equals(n.getNodeName())) continue;
        Element pluginElement = (Element) n;
        
        String name = pluginElement.getAttribute("name");

        // 플러그인 이름 필수 check
        if (EnUtility.isBlank(name)) continue;
        
        // 같은 이름의 플러그인이 이미 있으면 새로 생성하지 않고 설정만 반영한다.
        boolean isNew = false;
        // A plugin whose name already exists is not recreated. Its settings below are applied to
        // the existing instance.
        Plugin plugin = pluginManager.getPlugin(name);
        if (plugin == null) {
	        String className = pluginElement.getAttribute("className");
	
	        // 플러그인 class명 필수 check
	        if (EnUtility.isBlank(className)) {
	        	// A blank className is recorded as non-fatal and that plugin is skipped.
	        	initExceptionList.add(
	        			new Exception(Messages.getString("BaseConfig.dataprocessClassNameIsBlack", new Object[]{name})));
	        	continue;
	        }
	        
	        try {
	        	// Only ClassNotFoundException is kept non-fatal. Any other failure here propagates
	        	// out of readConfig.
	        	plugin = (Plugin)pluginManager.makeComponent(name, className);
	        	isNew = true;
	        }
	        catch (ClassNotFoundException e) {
	        	initExceptionList.add(
	        			new Exception(Messages.getString("BaseConfig.pluginClassNotFound", new Object[]{name, className}), e));
	        	continue;
	        }
        }
        	
        String text = pluginElement.getAttribute("action");
        if (!EnUtility.isBlank(text)) {
        	// An absent attribute leaves the plugin's own value unchanged. Only a trimmed "true"
        	// enables it.
        	plugin._setAction("true".equals(text.trim()));
        }
        text = pluginElement.getAttribute("statistics");
        if (!EnUtility.isBlank(text)) {
        	plugin._setStatistics("true".equals(text.trim()));
        }

        // 우선순위
        text = pluginElement.getAttribute("priority");
        if (!EnUtility.isBlank(text)) {
        	try {
				// An unparsable priority is ignored and the current priority kept.
				plugin.setPriority(Integer.parseInt(text));
			} catch (Exception e) {
			}
        }

        // Properties are collected from any depth and replace the plugin's set as a whole, even
        // when empty.
        NodeList propsNodeList = pluginElement.getElementsByTagName("property");
        Element propsElement;
        String pName, pValue;
        Properties properties = new Properties();
        if (propsNodeList != null && propsNodeList.getLength() > 0)
        {
          for (int k = 0; k < propsNodeList.getLength(); k++) {
            propsElement = (Element) propsNodeList.item(k);
            pName = propsElement.getAttribute("name");
            pValue = getPropertyValue(propsElement);
            if (pValue != null) properties.put(pName, pValue);
          }
        }
        try {
          plugin.setProperties(properties);
        }
        catch (Exception e) {
          // 플러그인 속성 설정중 오류가 발생한 경우 예외처리목록에 추가하지만
          // 플러그인 등록은 계속 진행한다.
          initExceptionList.add(e);
        }
        
        // Only new plugins are added, so a repeated name updates the existing one rather than
        // registering twice.
        if (isNew)
        	pluginManager.addComponent(plugin);
      }
    }
    // Blank means true at manager level. The value is compared untrimmed, so " true" gives false.
    String text = element.getAttribute("action");
    pluginManager._setAction("true".equals(
    		EnUtility.isBlank(text)? "true": text));
    text = element.getAttribute("statistics");
    pluginManager._setStatistics("true".equals(
    		EnUtility.isBlank(text)? "true": text));
  }
  
  /**
   * Property를 이용하여 Config 플러그인 속성을 기록한다.
   * 
   * @param element Property를 이용하여 만들어질 플러그인을 설정하는 XML Element
   */
  protected void savePlugin(Element element)
  {
	  if (pluginManager != null)
	  {
	      element.setAttribute("action", pluginManager.isAction() + "");
	      element.setAttribute("statistics", pluginManager.isStatistics() + "");
	      element.setAttribute("classpath", pluginManager.getClassPath());
	      element.setAttribute("autoReload", pluginManager.isAutoReload() + "");
	      
	      // Children are cleared after attributes are written. With no components the element is
	      // left empty.
	      removeAllChildren(element);
	      
	      Component[] components = pluginManager.getAllComponents();
	      if (components == null || components.length <= 0) return;
	      
	      Component component;
	      Plugin plugin;
	      for (int i = 0; i < components.length; i++)
	      {
	        component = components[i];
	        plugin = (Plugin) component;
	        Element pluginElement = 
	          element.getOwnerDocument().createElement("plugin");
	        pluginElement.setAttribute("name", plugin.getName());
	        pluginElement.setAttribute("className", plugin.getClass().getName());
	        pluginElement.setAttribute("action", plugin.isAction() + "");
	        pluginElement.setAttribute("statistics", plugin.isStatistics() + "");
	        pluginElement.setAttribute("priority", plugin.getPriority() + "");
	        
	        Properties props = plugin.getProperties();
	        if (props != null && !props.isEmpty())
	        {
	          // Property order follows the Properties key set, not the order they were read in.
	          String[] pNames = (String[]) props.keySet().toArray(new String[props.size()]);
	          String pName;
	          for (int j = 0; j < pNames.length; j++)
	          {
	            pName = pNames[j];
	            Element propertyElement = 
	              element.getOwnerDocument().createElement("property");
	            propertyElement.setAttribute("name", pName);
	            setPropertyValue(propertyElement, props.getProperty(pName));
	            pluginElement.appendChild(propertyElement);
            }
          }
          
          element.appendChild(pluginElement);
        }
      }
    }
  
  /**
   * 노드 변경 순서를 지정한다.
   * @return 순서가 지정된 노드 이름 배열
   */
  protected String[] getElementOrder()
  {
      return new String[] { "logging", "resources", "event", "plugins" };
  }
  
  /**
   * 노드 변경 순서에서 element 다음의 노드를 결정해서 리턴한다.
   * @param domParser 설정 XML 파서
   * @param element 기준 노드
   * @return element 다음의 노드
   * @throws Exception 처리 오류 발생시 예외 전송
   */
  protected Element findNextElement(EnDOMParser domParser, Element element) throws Exception
  {
    if (element == null) return null;
    
    String[] order = getElementOrder();
    if (order == null) return null;
    
    String name = element.getTagName();
    int idx = -1;
    for (int i = 0; i < order.length; i++) {
      if (order[i].equals(name)) {
        idx = i;
        break;
      }
    }
    // Tags not in the order list return null and are appended at the end.
    if (idx == -1) return null;
    Element e;
    for (int i = idx + 1; i < order.length; i++) {
      // Returns the first later section that already exists, to be used as the insertion point.
      // Creating "event" with "resources" absent and "plugins" present inserts it before
      // "plugins".
      e = domParser.getElementNoError("/" + ROOT_NAME + "/" + order[i] );
      if (e != null) return e;
    }
    return null;
  }
  
  /**
   * 설정 노드를 생성한다.
   * @param name 만들 노드 이름
   * @param domParser 설정 XML 파서
   * @param root 생성할 노드가 위치할 부모 노드
   * @return 생성된 노드
   * @throws Exception 처리 오류 발생시 예외 전송
   */
  protected Element makeElement(String name, EnDOMParser domParser, Element root) throws Exception
  {
    // An existing section is reused as is, wherever it sits in the document.
    Element element = domParser.getElementNoError("/" + ROOT_NAME + "/" + name);
    if (element == null)
    { // 노드가 없으면 필요한 노드 생성
      element = domParser.getDocument().createElement(name);
      Element beforeElement = findNextElement(domParser, element);
      if (beforeElement == null) root.appendChild(element);
      else root.insertBefore(element, beforeElement);
    }
    return element;
  }
  
  /**
   * 서버가 액세스하는 리소스 정보를 읽는다
   * @param element resource 노드의 Element
   * @throws Exception 처리 오류 발생시 예외 전송
   */
  protected void readResource(Element element) throws Exception
  {
    resourceManager = new ResourceManager(this); 
          
    String text = element.getAttribute("action");
    if (!EnUtility.isBlank(text))
        resourceManager._setAction("true".equals(text.trim()));
    text = element.getAttribute("statistics");
    if (!EnUtility.isBlank(text))
        resourceManager._setStatistics("true".equals(text.trim()));
    resourceManager.initClassLoader(element.getAttribute("classpath"), configFile != null? configFile.getParentFile(): null);
    resourceManager.setAutoReload("true".equals(element.getAttribute("autoReload")));
    resourceManager.setTranLogRoot(element.getAttribute("tranLogRoot"));
    resourceManager.setServerId(element.getAttribute("serverId"));
    //
    // 리소스 로딩
    //
    NodeList children = element.getChildNodes();
    Node n;
    if (children != null && children.getLength() > 0) {
    	resourceManager.clearComponent();
        for (int j = 0; j < children.getLength(); j++)
        {
          n = children.item(j);
          if (!(n instanceof Element) || !"resource".equals(n.getNodeName())) 
          	continue;
          Element cElement = (Element) n;
          
          String name = cElement.getAttribute("name");

          if (EnUtility.isBlank(name)) 
          	continue;
          
          String className = cElement.getAttribute("className");
          if (EnUtility.isBlank(className)) 
          	continue;
          
          // Only ClassNotFoundException is kept non-fatal, as for plugins. A repeated name is
          // added again without a check.
          Resource resource;
          try {
          	resource = (Resource) resourceManager.makeComponent(name, className);
          }
          catch (ClassNotFoundException e) {
          	initExceptionList.add(e);
          	continue;
          }
          text = cElement.getAttribute("action");
          // Blank means true. The value is compared untrimmed.
          resource._setAction("true".equals(EnUtility.isBlank(text)? "true": text));
          text = cElement.getAttribute("statistics");
          resource._setStatistics("true".equals(EnUtility.isBlank(text)? "true": text));
          
          NodeList propsNodeList = cElement.getElementsByTagName("property");
          // setProperties is called only when at least one property element exists.
          if (propsNodeList != null && propsNodeList.getLength() > 0)
          {
              Element propsElement;
              Properties properties = new Properties();
              String pName, pValue;
              for (int k = 0; k < propsNodeList.getLength(); k++) {
                propsElement = (Element) propsNodeList.item(k);
                pName = propsElement.getAttribute("name");
                pValue = getPropertyValue(propsElement);
                if (pValue != null) properties.put(pName, pValue);
              }
              resource.setProperties(properties);
          }
          resourceManager.addComponent(resource);
      	}
    }
  }
  
  /**
   * 리소스 접근 정보를 기록한다.
   * @param element resource 노드
   */
  protected void saveResource(Element element)
  {
      // Children are cleared before the null check. Without a resource manager the element keeps
      // its old attributes but loses every resource.
      removeAllChildren(element);
      if (resourceManager != null)
      {
          element.setAttribute("action", resourceManager.isAction() + "");
          element.setAttribute("statistics", resourceManager.isStatistics() + "");
          element.setAttribute("classpath", resourceManager.getClassPath());
          element.setAttribute("autoReload", resourceManager.isAutoReload() + "");
          String text = resourceManager.getTranLogRoot();
          // tranLogRoot and serverId are written only when non-blank.
          if (!EnUtility.isBlank(text)) element.setAttribute("tranLogRoot", text);
          text = resourceManager.getServerId();
          if (!EnUtility.isBlank(text)) element.setAttribute("serverId", text);
    
          Component[] components = resourceManager.getAllComponents();
          if (components == null || components.length <= 0) return;
          
          Component component;
          Resource resource;
          for (int i = 0; i < components.length; i++)
          {
            component = components[i];
            resource = (Resource) component;
            Element pluginElement = 
              element.getOwnerDocument().createElement("resource");
            pluginElement.setAttribute("name", resource.getName());
            pluginElement.setAttribute("className", resource.getClass().getName());
            pluginElement.setAttribute("action", resource.isAction() + "");
            pluginElement.setAttribute("statistics", resource.isStatistics() + "");
            
            Properties props = resource.getProperties();
            if (props != null && !props.isEmpty())
            {
              String[] pNames = (String[]) props.keySet().toArray(new String[props.size()]);
              String pName;
              for (int j = 0; j < pNames.length; j++)
              {
                pName = pNames[j];
                Element propertyElement = 
                  element.getOwnerDocument().createElement("property");
                propertyElement.setAttribute("name", pName);
                setPropertyValue(propertyElement, props.getProperty(pName));
                pluginElement.appendChild(propertyElement);
              }
            }
            
            element.appendChild(pluginElement);
          }
      }
  }
  
  /**
   * 이벤트 처리 정보를 읽는다.
   * @param element event 노드
   * @throws Exception 처리 오류 발생시 예외 전송
   */
  protected void readEvent(Element element) throws Exception
  {
      eventProcessorManager = new EventProcessorManager(this);
      if (eventProcessorManager != null) {
	      String text = element.getAttribute("action");
	      if (!EnUtility.isBlank(text))
	          eventProcessorManager._setAction("true".equals(text.trim()));
	      text = element.getAttribute("cacheMaxCount");
	      if (!EnUtility.isBlank(text))
	          eventProcessorManager.setCacheMaxCount(Integer.parseInt(text.trim()));
      }
  }
  
  /**
   * 이벤트 처리 정보를 기록한다.
   * @param element event 노드
   */
  protected void saveEvent(Element element)
  {
      if (eventProcessorManager != null)
      {
          element.setAttribute("action", eventProcessorManager.isAction() + "");
          element.setAttribute("cacheMaxCount", eventProcessorManager.getCacheMaxCount() + "");
      }
  }
  
  /**
   * XML 파싱 조작을 위한 파서를 생성하고 리턴한다.
   * @return 파서객체(설정 데이터가 없으면 null)
   * @throws Exception 생성 실패 시 예외 발생
   */
  protected EnDOMParser makeParser() throws Exception
  {
    byte[] data = getConfigXmlData();
    if (data == null) return null;

    // Parses from the bytes already read, so the config source is read only once per parse.
    EnDOMParser domParser = new EnDOMParser(
    		new InputSource(new ByteArrayInputStream(data)), null);
    domParser.parse();
    return domParser;
  }
  
  /**
   * XML 정보를 읽는다.
   * @return 설정 데이터를 읽었으면 true, 설정 데이터가 없으면 false
   * @throws Exception XML 분석중 오류 발생시 예외 발생
   */
  @MBeanOperation
  public boolean readConfig() throws Exception
  {
    // 구성 정보 파일을 로드한 후 
    // 파일의 구조를 살펴 각 기능별 객체를 생성하고 순차적으로 구성한다.
    EnDOMParser domParser = makeParser();
    if (domParser == null) return false;
    
    Document document = domParser.getDocument();
    Element root = document.getDocumentElement();
    
    version = root.getAttribute("version");
    mode = root.getAttribute("mode");
    // A blank mode defaults to "D".
    if (EnUtility.isBlank(mode)) mode = "D";
    description = root.getAttribute("description");
    
    NodeList nodeList = root.getChildNodes();
    // A root with no children still counts as a successful read.
    if (nodeList == null || nodeList.getLength() <= 0)
      return true;
    
    // Null when the config is not a local file.
    File parentFile = configFile != null? configFile.getParentFile(): null;
    
    Node node;
    Element element;
    for (int i = 0; i < nodeList.getLength(); i++)
    {
      node = nodeList.item(i);
      if (!(node instanceof Element)) continue;
      element = (Element) node;
      // Sections are handled in document order, not getElementOrder() order.
      if ("logging".equals(element.getNodeName()))
      {
    	  readLogger(element);
      }
      else if ("resources".equals(element.getNodeName()))
      {
      	readResource(element);
      }
      else if ("event".equals(element.getNodeName()))
      {
    	  readEvent(element);
      }
      else if ("plugins".equals(element.getNodeName()))
      {
      	readPlugin(element, parentFile);
      }
	  else
	  {
		  // Every element not matched above, known or not, goes to the subclass hook.
		  readConfig(element);
	  }
    } // for
    
    if (logger != null && logger.isInfo())
    {
    	Client clientInfo = Client.getThreadLocalData();
    	String client = clientInfo != null? clientInfo.clientAddress: "-";
    	String user = clientInfo != null? clientInfo.getId(): "-";

    	logger.info(Messages.getString("Config.configFileRead", 
    			new Object[] {client, user}));
    }
    return true;
  }
  
  /**
   * 그 외 구성을 위한 서브 클래스 구현시 virtual method 제공
   * @param element 그 외 구성을 위한 Element
   * @throws Exception 구성 중 장애 발생시 예외 발생
   */
  protected void readConfig(Element element) throws Exception
  {
  }
  
  /**
   * XML 정보를 기록한다.
   * @return 저장했으면 true, Config 파일이 없으면 false
   * @throws Exception 저장 중 오류 발생시 예외 발생
   */
  @MBeanOperation
  public boolean saveConfig() throws Exception
  {
    if (configFile == null) 
    	return false;
    
    // 기존 구성을 변경하고 그 외 기본 구조는 그대로 유지
    EnDOMParser domParser = makeParser();
    // With no readable current data, a new empty document is built.
    if (domParser == null)
    {
        domParser = new EnDOMParser(null);
        domParser.newDocument();
    }
    
    Element rootElement = domParser.getElement("/" + ROOT_NAME);
    if (rootElement == null) 
    {
        rootElement = domParser.getDocument().createElement(ROOT_NAME);
        domParser.getDocument().appendChild(rootElement);
    }
    
    // Always writes this fixed version string, not the version field read in readConfig.
    rootElement.setAttribute("version", "2.9.2");
    rootElement.setAttribute("mode", mode);
    rootElement.setAttribute("description", description);
    rootElement.setAttribute("lastupdate", 
    		new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
   
    // Each section is found or created in getElementOrder() position. Other children of the root
    // are kept.
    saveLogger(makeElement("logging", domParser, rootElement));
    saveResource(makeElement("resources", domParser, rootElement));
    saveEvent(makeElement("event", domParser, rootElement));
    savePlugin(makeElement("plugins", domParser, rootElement));

    // The subclass hook runs after the built-in sections are rewritten.
    saveConfig(rootElement);
    
    // Serialized as UTF-8 so the declared encoding matches the bytes written at 1088.
    String xml = XMLUtility.toStringElement(0, domParser.getDocument(), DEFAULT_ENCODING);
    saveConfig(xml, configFile);
    
    return true;
  }
  
  /**
   * 그외 구성을 XML에 기록하기 위한 가상의 메소드
   * @param rootElement root element(config)
   */
  public void saveConfig(Element rootElement) throws Exception
  {
  }
  
  /**
   * XML 내용을 파일로 기록한다.
   * @param xml 기록할 XML 내용
   * @param file 기록할 파일
   * @throws Exception 저장 중 오류 발생시 예외 발생
   */
  public void saveConfig(String xml, File file) throws Exception
  {
    saveConfig(xml.getBytes(DEFAULT_ENCODING), file, logger);
    
    // A null logger keeps printModifyLog's info line out of the logger, since the lines below log
    // the save separately.
    printModifyLog("Config", "-", "-", Messages.getString("Config.configFileModified2"), null);
    
    if (logger != null && logger.isInfo())
    {
    	Client clientInfo = Client.getThreadLocalData();
    	String client = clientInfo != null? clientInfo.clientAddress: "-";
    	String user = clientInfo != null? clientInfo.getId(): "-";

    	logger.info(Messages.getString("Config.configFileModified", 
    			new Object[] {client, user}));
    }
  }
  
  /**
   * <pre>
   * XML 정보를 파일로 저장한다.
   * 기존 파일을 '파일명.시간' 이름으로 대체하고 
   * 백업 개수가 MAX_BACKUP_SIZE보다 클 경우 가장 오래된 시간의 파일들을 삭제한다.  
   * </pre>
   * @param data 기록할 데이터
   * @param file 기록할 파일
   * @param logger 로그 기록용 로거(시스템) 객체
   * @throws Exception 경로를 잘못 지정하거나 권한이 없는 경로인 경우 Exception 발생
   */
  public static void saveConfig(byte[] data, File file, Logger logger) throws Exception
  {
    try
    {
      if (file.exists()) 
      {
        // 시간으로 파일 백업
        SimpleDateFormat sd = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        File backupFile = null;

        // file must have a parent path, since getParent() feeds the File constructor directly.
        File backupDir = new File(new File(file.getParent()), "backup");
        if (!backupDir.exists()) {
        	// A failed mkdirs drops the backup directory and falls back to a sibling name next to
        	// the config file.
        	if (!backupDir.mkdirs()) backupDir = null; 
        }
        if (backupDir != null && backupDir.exists() && backupDir.isDirectory())
        	// 백업 디렉토리를 독립적으로 관리
        	backupFile = new File(backupDir, file.getName() + "." + sd.format(new Date()));
        else
        	// 디렉토리 생성에 실패하면 설정파일과 같은 위치에 백업
        	backupFile = new File(file.getAbsolutePath() + "." + sd.format(new Date()));
        
        // Moves the current file aside. If the rename fails, it only logs and the file is still
        // overwritten below. A null logger skips these messages.
        if (!file.renameTo(backupFile))
        {
          if (logger != null && logger.isInfo()) 
            logger.info(
              Messages.getString("Config.configBackupFail", new Object[] {backupFile.getAbsolutePath()}));
        }
        else
        {
        	if (logger != null && logger.isDebug()) 
	            logger.debug(
	              Messages.getString("Config.configBackup", 
	                new Object[] { backupFile.getAbsolutePath() }));
        
	        //
	        // config.xml 파일의 백업 개수를 MAX_BACKUP_SIZE 개로 유지하기 위한 코드
	        //
	        File backupRoot = backupFile.getParentFile();
	        // backupRoot is either the "backup" directory or, on fallback, the config file's own
	        // directory. Either way only this one directory is scanned.
	        String[] backupFileNames = backupRoot.list();
	        if (backupFileNames != null)
	        {
	          String backupFileName;
	          String fileName = file.getName();
	          SortObject so;
	          List<SortObject> list = new ArrayList<SortObject>();
	          for (int i = 0; i < backupFileNames.length; i++) 
	          {
	            backupFileName = backupFileNames[i];
	            if (backupFileName.equals(fileName)) continue;
	            // Any name starting with the config file name and ending in a numeric suffix is
	            // treated as a backup of it.
	            if (!backupFileName.startsWith(fileName)) continue;
	            so = new SortObject(backupFileName);
	            if (so.createTimestamp <= 0) continue;
	            list.add(so);
	          }
	       
	          if (list.size() > MAX_BACKUP_SIZE)
	          {
	            SortObject[] sos = (SortObject[]) list.toArray(new SortObject[list.size()]);
	            Arrays.sort(sos);
	            // 백업 시간 오름차순 정렬한 뒤 최신의 MAX_BACKUP_SIZE 개만 남겨놓고 모두 삭제한다.
	            File f;
	            // Deletes the oldest (length - MAX_BACKUP_SIZE) entries. With 53 backups, indexes
	            // 0..2 go and the newest 50 stay. A failed delete is silently skipped, so the
	            // count can stay above the limit.
	            for (int i = 0; i < sos.length - MAX_BACKUP_SIZE; i++) {
	              f = new File(backupRoot, sos[i].name);
	              if (f.delete()) {
	                if (logger != null && logger.isDebug())
	                  logger.debug(
	                    Messages.getString("Config.configBackupDeleted", 
	                      new Object[] { f.getAbsolutePath() }));
	              }
	            }
	          }
	        }
        }
      }
    }
    finally
    {
      // 새 설정파일을 쓰기한다.
      FileOutputStream fos = null;
      // Runs in finally, so the new content is written even if the backup step threw. The stream
      // truncates, never appends.
      try
      {
        fos = new FileOutputStream(file);
        fos.write(data);
      }
      finally  
      {
        try { fos.close(); } catch (Exception e) {}
      }
    }
  }

  /**
   * 백업 파일 리스트를 정렬하기 위한 클래스
   */
  public static class SortObject implements Comparable<Object>
  {
      private String name;
      private long createTimestamp;
      
      SortObject(String name)
      {
          this.name = name;
          
          // The timestamp is the text after the last '.', parsed as a long. The config file's own
          // name, e.g. "config.xml", yields "xml", which fails to parse and leaves 0, so 1165
          // drops it.
          int idx = name.lastIndexOf('.');
          if (idx != -1) {
          try { createTimestamp = Long.parseLong(name.substring(idx + 1)); }
          catch (Exception e) {}
          }
      }

      /**
       * Orders by the parsed suffix only. The fixed-width yyyyMMddHHmmssSSS digits make numeric
       * order match time order. Non-SortObject arguments always compare as greater.
       */
      public int compareTo(Object o)
      {
          if (!(o instanceof SortObject)) return 1;
          
          SortObject t = (SortObject) o;
          
          long t0, t1;
          t0 = createTimestamp;
          t1 = t.createTimestamp;
          
          if (t0 > t1) return 1;
          else if (t0 < t1) return -1;
          return 0;
        }
    }

  /**
   * 초기화 Non-Fatal(장애시에도 서버를 중단시키지 않는) 예외 List를 가져온다.
   * @return 초기화 Non-Fatal(장애시에도 서버를 중단시키지 않는) 예외 List
   */
  public List<Exception> getInitExceptionList() {
    return initExceptionList;
  }

  /**
   * PluginManager를 가져온다.
   * @return PluginManager
   */
  public PluginManager getPluginManager() {
    return pluginManager;
  }

public ResourceManager getResourceManager() {
      return resourceManager;
  }

public EventProcessorManager getEventProcessorManager() {
  return eventProcessorManager;
}

  /**
   * Config 파일의 설명을 가져온다.
   * @return Config 파일의 설명
   */
  @MBeanAttributeMethod
  public String getDescription() {
    return description;
  }

  /**
   * Config 파일의 설명을 설정한다.
   * @param description Config 파일의 설명
   */
  @MBeanAttributeMethod
  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * PluginManager를 설정한다.
   * @param pluginManager PluginManager
   */
  public void setPluginManager(PluginManager pluginManager)
  {
    this.pluginManager = pluginManager;
  }

  /**
   * ResourceManager를 설정한다.
   * @param resourceManager ResourceManager
   */
public void setResourceManager(ResourceManager resourceManager)
{
    this.resourceManager = resourceManager;
}

/**
* EventProcessorManager를 설정한다.
* @param eventProcessorManager EventProcessorManager
*/
public void setEventProcessorManager(EventProcessorManager eventProcessorManager)
{
  this.eventProcessorManager = eventProcessorManager;
}

/**
 * Logger를 가져온다.
 * @return the logger
 */
public Logger getLogger() {
  return logger;
}

/**
 * Logger를 설정한다.
 * @param logger the logger to set
 */
public void setLogger(Logger logger) {
  this.logger = logger;
}

/**
 * 개발 모드이면 true 리턴
 * @return 개발 모드이면 true 리턴
 */
public boolean isDevelopmentMode()
{
  return "D".equals(getMode());
}

/**
 * 운영 모드이면 true 리턴
 * @return 운영 모드이면 true 리턴
 */
public boolean isProductionMode()
{
  return "P".equals(getMode());
}

/**
 * Config 파일을 가져온다.
 * @return Config 파일
 */
public File getConfigFile() {
	return configFile;
}

/**
 * Config 파일을 변경할 수 없으면 true를 리턴한다.
 * @return true이면 Config 파일 변경 불가
 */
@MBeanAttributeMethod
public boolean isReadonly() {
	// configFile객체가 없으면 내용을 쓰기할 수 없으므로
	// Read Only로 지정
	if (configFile == null) return true;
	return false;
}

/**
 * 설정 파일의 마지막 수정시간을 가져온다.
 * @return 설정 파일의 마지막 수정시간
 */
public long getLastmodified() {
	return lastmodified;
}

}
