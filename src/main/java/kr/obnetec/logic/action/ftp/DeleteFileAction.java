package kr.obnetec.logic.action.ftp;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Map;

import kr.obnetec.common.Substitution;
import kr.obnetec.common.TitledMap;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.logic.LogicException;
import kr.obnetec.logic.LogicExecuteContext;
import kr.obnetec.logic.LogicHandler;
import kr.obnetec.logic.action.ftp.FtpConnection.RemoteFile;
import kr.obnetec.util.EnUtility;
import kr.obnetec.util.Filter;

/**
 * 파일 삭제 처리를 수행하는 클래스<br>
 * 
 * xml에 아래와 같이 서술하여 사용<br>
 * <code>
 *  &lt;logicElement id = "[논리적요소id]" class="kr.obnetec.logic.action.ftp.DeleteFileAction"&gt;&lt;br
 *  /&gt;
 *  &lt;property name="connName" value="[연결에 사용되는 변수이름]" /&gt;&lt;br/&gt;
 *  &lt;property name="remotePath" value="[삭제할 파일 경로]" /&gt;&lt;br/&gt; 
 *  &lt;property name="excludeFilter" value="[삭제 제외 조건]" /&gt;&lt;br/&gt; 
 *
 *  {@link kr.obnetec.logic.action.ftp.FtpAction} 서술처럼 xml을 사용하면된다.&lt;br/&gt; 
 * 
 * &lt;property name="connName" value="[ftpConn] 조건중 {CURDATE} 같은 로직이 있어도 변환되지 않는다.&lt;br/&gt;  
 * &lt;/logicElement&gt;&lt;br/&gt; 
 * </code><br>
 *   
 * 삭제 관련 처리를 하고 처리결과 내용을 아래와 같은 map을 트리 사전에 등록한다<br>
 * <table border="1">
 * <tr><td>키</td><td>설명</td></tr>
 * <tr><td>result</td><td>삭제가 완료되면 true 아니면 false</td></tr>
 * <tr><td>targetCount</td><td>삭제 건수</td></tr>
 * <tr><td>totalLength</td><td>삭제대상 파일 크기의 합</td></tr>
 * </table><br> 
 */
public class DeleteFileAction extends FtpAction{
	
	/** 목적파일표현경로 xml에서 지정되는 키*/
	public static final String PATH_PROPS_NAME = "remotePath";
	
	/** 제외 패턴 xml에서 지정되는 키*/
	public static final String EXCLUDE_PROPS_NAME = "excludeFilter";

	/** 목적파일표현경로*/
	private Substitution remotePath;
	
	/** 제외 패턴 */
	private Filter excludeFilter;

	/**
	 * 초기화
	 * @param handler 트리정보
	 * @param id id 설정
	 * @param properties xml의 property요소정보<br>
	 * @throws LogicException 초기화 관련 에러 발생하면
	 * @see {@link kr.obnetec.logic.action.ftp.FtpAction}
	 */
	public void init(LogicHandler handler, String id, Map<String,String> properties) throws LogicException{
		// Only the exact text "true" enables remove or overwrite below; a missing, blank or
		// differently written value leaves them false.
		super.init(handler, id, properties);
		
		remotePath = new Substitution(properties.get(PATH_PROPS_NAME));

		String filter = properties.get(EXCLUDE_PROPS_NAME);
		
		if(EnUtility.isBlank(filter) == false){
			excludeFilter = new Filter(filter);
		}
	}
	
	/**
	 * xml에 설정된 내용이 유효한지 점검한다
	 * @return 설정에 성공하면 null 아니면 유효하지 않은 이유 반환
	 */
	public String validateError() {
		String str = null;
		
		// The base validation runs only when connName is blank; with connName set, only remotePath
		// is checked here.
		if(EnUtility.isBlank(properties.get("connName"))){
			str = super.validateError();
		}
		
		if(str != null) return str;
		
		String path = properties.get(PATH_PROPS_NAME);
		
		if(EnUtility.isBlank(path)){
			return Messages.getString("ExistFileAction.serverPathNull");
		}
		
		return null;
	}
	
	/**
	 * 삭제 관련 처리를 하고 처리결과 내용을 트리사전에 등록한다
	 * @param eleDic 현재 트리 사전
	 * @param monitor 모니터
	 * @param envi 실행환경
	 * @throws Exception 입출력 관련 에러 발생하면
	 * @return 다음에 수행될 논리요소 id
	 */
	public String executeAction(Map<String, Object> eleDic, ExecuteMonitor monitor, LogicExecuteContext envi) throws Exception {
		// A connection stored in eleDic under connName is used and left open; without one, the
		// action opens its own and closes it at the end.
		FtpConnection conn = null, own = null;
		
		long eTime2 = System.currentTimeMillis();
		
		String cName = properties.get("connName");
		
		if(EnUtility.isBlank(cName) == false){        
			Object obj = eleDic.get(cName);
			
			if((obj != null) && (obj instanceof ConnectionWrapper)){
				conn = ((ConnectionWrapper)obj).connection;
			}
		}
		
		if(conn == null){
			conn = own = getFTPConnection(eleDic, monitor);
		}
		
		try{
		String rPath = remotePath.getText(eleDic);
		
		if(remotePath.existTag() && ((monitor != null) && monitor.isLogModDebug())){
			monitor.debug(Messages.getString("FtpAction.remotePathFixed", PATH_PROPS_NAME, remotePath,rPath));
		}
		
		if(EnUtility.isBlank(rPath)){
			throw new LogicException(Messages.getString("ExistFileAction.cannotfoundPath"));
		}
		
		String pPath = null;
		String pFileName = null;
		
		// Remote디렉토리 위치 찾기(ex:/pcec/misc, misc 부분)
		int pos = rPath.lastIndexOf('/'); 
		
		if(pos == -1){
			// 디렉토리 없이 파일명만 있음(ex:a.txt)
			pFileName = rPath;
		}else{
			pPath = rPath.substring(0,pos);
			pFileName = rPath.substring(pos + 1);
		}
		
		ArrayList<RemoteFile> waitList = new ArrayList<RemoteFile>(); // 삭제 파일 목록
		long totalLength = 0;
		
		// Only the file-name part can hold a pattern; the directory part is listed as given.
		if(Filter.isPattern(pFileName)){
			// 와일드 카드가 존재하면
			RemoteFile[] rFiles = conn.list(pPath,true);
			
			if((rFiles == null) || (rFiles.length == 0)){
				// 파일목록 못찾으면
				if((monitor != null) && monitor.isLogModDebug()){
					monitor.debug(Messages.getString("DeleteAction.fileNotExist",rPath));
				}
				
				// When the listing is empty, the method returns without writing any result under
				// id.
				return null;
			}
			
			Filter filter = new Filter(pFileName); // pFileName 패턴 필터
			
			// 삭제가능한 목록 추리기 
			for(RemoteFile rF : rFiles){
				// A name must match the pattern and must not match excludeFilter; excludeFilter is
				// null when its property was blank.
				if((filter.isFiltered(rF.name) == false) || 
						((excludeFilter != null) && excludeFilter.isFiltered(rF.name))){
					continue;
				}
				
				String rName = rF.name;
				
				// Listing names are bare names, so the directory is put back in front before
				// deletion.
				if(pPath != null){
					// 디렉토리에 포함되어 있으면
					rF.name = pPath + "/" + rName;
				}
				
				waitList.add(rF);
				
				totalLength += rF.size;
			}
			
			// When every listed name was filtered out, no result is written under id.
			if(waitList.isEmpty()){
				return null;
			}
		}else{
			// A single path is not checked for existence first; its size is read straight from the
			// server.
			RemoteFile rF = new RemoteFile(rPath);
			
			// 파일 크기정보 취득
			rF.size = conn.getFileSize(rPath, true);
			waitList.add(rF);
			
			totalLength += rF.size;
		}
		
		if(monitor != null){
			monitor.setJobMax(totalLength);
			
            if(monitor.isLogModDebug()){
            	StringBuffer buf = new StringBuffer();
                
                for(RemoteFile rF : waitList){
                	if(buf.length() > 0) buf.append(",");
                    
                	buf.append(rF.name).append("(").append(NumberFormat.getInstance().format(rF.size)).append(")");
                }
                
            	monitor.debug(Messages.getString("DeleteAction.deleteStartAll", pPath, buf.toString(),totalLength));
			}
		}
		
		// Files are deleted in listing order. An exception stops the loop, leaving earlier files
		// deleted and no result map written.
		long tSize = 0;
		
		// 삭제 처리
		for(int i=0; i < waitList.size(); i++){
			long eTime = System.currentTimeMillis();
			
			RemoteFile rF = waitList.get(i);
			
			if((monitor != null) && monitor.isLogModTrace()){
				monitor.trace(Messages.getString("DeleteAction.deleteStart", rF.name,i + 1, waitList.size(), rF.size));
			}
			
			conn.deleteFile(rF.name);
			
			tSize += rF.size;
			
			if(monitor != null){
				monitor.setWorked(rF.size);
			}
			
			if((monitor != null) && monitor.isLogModDebug()){
				eTime = System.currentTimeMillis() - eTime;
				monitor.debug(Messages.getString("DeleteAction.deleteEnd", rF.name,i + 1, waitList.size(), true, rF.size,
						EnUtility.time2String(eTime)));
			}
		}
		
		if((monitor != null) && monitor.isLogModDebug()){
			eTime2 = System.currentTimeMillis() - eTime2;
			
			monitor.debug(Messages.getString("DeleteAction.deleteEndAll", tSize, EnUtility.time2String(eTime2)));
		}
		
		// The flag compares the summed sizes; a run that reaches this point has added every file's
		// size to tSize.
		TitledMap results = new TitledMap(totalLength == tSize);
		
		results.put("targetCount", waitList.size());
		results.put("totalLength", totalLength);
		
		eleDic.put(id, results);
		
		return null;
		}finally{
			if(own != null) own.close();
		}
	}
}
