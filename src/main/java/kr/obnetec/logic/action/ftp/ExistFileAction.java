package kr.obnetec.logic.action.ftp;

import java.io.FileNotFoundException;
import java.util.Map;

import kr.obnetec.common.Substitution;
import kr.obnetec.logic.ExecuteMonitor;
import kr.obnetec.logic.LogicException;
import kr.obnetec.logic.LogicExecuteContext;
import kr.obnetec.logic.LogicHandler;
import kr.obnetec.util.EnUtility;

/**
 * Ftp 원격서버에 지정된 파일이 존재하면 다음으로 진행하도록 하는 클래스<br>
 * 
 * xml에 아래와 같이 서술하여 사용<br>
 * <code>
 *  &lt;logicElement id = "[논리적요소id]" class="kr.obnetec.logic.action.ftp.ExistFileAction"&gt;&lt;br
 *  /&gt;
 *  &lt;property name="connName" value="[연결에 사용되는 변수이름]" /&gt;&lt;br/&gt;
 *  &lt;property name="existNextId" value="[파일 존재시 다음에 수행될 논리요소]" /&gt;&lt;br/&gt;
 *  &lt;property name="remotePath" value="[조건]" /&gt;&lt;br/&gt; 
 *  &lt;property name="waitTime" value="[파일 크기를 판단하여 크기가 변하지않았다면 완성 파일로 판단한다 파라미터 값은 초 단위로 지정한다(10이면 10초)]" /&gt;&lt;br/&gt; 
 *
 *  {@link kr.obnetec.logic.action.ftp.FtpAction} 서술처럼 xml을 사용하면된다.&lt;br/&gt; 
 * 
 * <option>
 * &lt;property name="connName" value="[ftpConn] 조건중 {CURDATE} 같은 로직이 있어도 변환되지 않는다.&lt;br/&gt;  
 * </option>
 * &lt;/logicElement&gt;&lt;br/&gt; 
 * </code><br>
 *   
 * 파일 존재 확인을 실시하고, 이 클래스가 실행되기 전의 트리사전 내용에 다음 값을 추가한다.<br>
 * 
 * key 항목<br>
 * <table border="1">
 * <tr><td>id</td><td>파일크기</td></tr>
 * </table><br>
 */

public class ExistFileAction extends FtpAction{
	
	/** xml에 설정된 검색대상:파일표현경로 속성명 */
	public static final String PATH_PROPS_NAME = "remotePath";
	
	/** xml에 설정된 파일 크기 확인 대기시간(초) 속성명 */
	public static final String WAIT_PROPS_NAME = "waitTime";

	/** xml에 설정된 파일명 존재시 다음으로 진행할 논리요소 id속성 이름*/
	public static final String EXIST_NEXTID_PROPS_NAME = "existNextId";
	
	/** 검색할 원격 파일 경로 표현식*/
	private Substitution remotePath;
	
	/** 파일 크기 확인 대기시간(초) */
	private int waitTime = 0;	
	
	/** 파일명 존재시 다음으로 진행할 논리요소 id 항목명*/
	private String existNextId;
	
	/**
	 * 초기화 <br>
	 * @param handler 트리정보
	 * @param id id 설정
	 * @param properties xml의 property요소정보<br>
	 * @throws LogicException 초기화 관련 에러 발생하면
	 * @see {@link kr.obnetec.logic.action.ftp.FtpAction}
	 */
	public void init(LogicHandler handler, String id, Map<String,String> properties) throws LogicException{
		super.init(handler, id, properties);
		
		remotePath = new Substitution(properties.get(PATH_PROPS_NAME)); // 파일경로 속성을 설정
		
		String sTime = properties.get(WAIT_PROPS_NAME); // 대기시간(초)
		
		if(EnUtility.isBlank(sTime) == false){
			// A non-numeric waitTime makes parseInt throw during init. A blank value leaves 0,
			// which skips the size-stability check.
			waitTime = Integer.parseInt(sTime);
		}
		
		existNextId = properties.get(EXIST_NEXTID_PROPS_NAME); // 파일 존재시 다음 논리요소 id
		
		if (EnUtility.isBlank(existNextId) == false){
			// The target element is checked only when a handler is given.
			if (handler != null){
				if (handler.getLogicElement(existNextId) == null){
					throw new LogicException(Messages.getString("ExistFileAction.cannotFindElement",
							    				                 existNextId,handler.getPath()));
				}
			}
		}
	}

	/** 
	 * xml에 설정된 내용이 유효한지 점검한다
	 * @return 설정에 성공하면 null 아니면 유효하지 않은 이유 반환
	 */
	public String validateError() {
		String str = null;
		
		if(EnUtility.isBlank(properties.get("connName"))){
			str = super.validateError();
		}
		
		if(str != null) return str;
		
		// existNextId is required here, although init accepts it blank.
		if(EnUtility.isBlank(properties.get(EXIST_NEXTID_PROPS_NAME))){
			return Messages.getString("ExistFileAction.existNexteleIdBlank"); // 파일명 존재시 다음으로 진행할 논리요소 id가 없음.
		}
		
		String path = properties.get(PATH_PROPS_NAME); // 파일경로 획득
		
		if(EnUtility.isBlank(path)){
			return Messages.getString("ExistFileAction.serverPathNull");
		}
		
		return null;
	}
	
	/**
	 * 원격서버 파일존재 유무를 조사한다<br>
	 * 탐색이 성공하면 사전에 id를 키로 검색이 성공한 파일 크기를 설정하고, existNextId 설정된 다음 요소 반환<br>
	 * 파일 탐색이 실패하면 null을 반환<br>
	 * 대기시간 설정이 들어오면 해당 시간만큼 대기후 재검색하여 파일 크기가 변하지않았다면 등록한다.<br>
	 *  
	 * @param eleDic 현재 트리 사전
	 * @param monitor 모니터
	 * @param envi 실행환경
	 * @throws Exception 입출력 관련 에러 발생하면
	 * @return 다음에 수행될 논리요소 id
	 */
	public String executeAction(Map<String, Object> eleDic, ExecuteMonitor monitor, LogicExecuteContext envi) throws Exception {
		// A connection found under connName is left open; one opened here is closed at the end.
		FtpConnection conn = null, own = null;
		
	           try{			   
			   String cName = properties.get("connName"); // 실제 ftp와 연결된 객체
			   
	               if(EnUtility.isBlank(cName) == false){
					Object obj = eleDic.get(cName); // 원격서버접속 객체(ConnectionWrapper) 획득
					
					if ((obj != null) && (obj instanceof ConnectionWrapper)){
						conn = ((ConnectionWrapper)obj).connection; // FtpConnection 구현 클래스 획득
					}
	               }
				
				if(conn == null){
					conn = own = getFTPConnection(eleDic, monitor);
				}
				
				String rPath = remotePath.getText(eleDic); // 파일표현식 관련 처리 실시(값 취득)
				
				if(remotePath.existTag() && ((monitor != null) && monitor.isLogModDebug())){ // 표현식이 따로 없다면 치환대상이 아님... 
					monitor.debug(Messages.getString("FtpAction.remotePathFixed",PATH_PROPS_NAME, remotePath,rPath));
				}
				
				if(EnUtility.isBlank(rPath)){
					throw new LogicException(Messages.getString("ExistFileAction.cannotfoundPath")); // 원격서버에 검색할 대상 경로가 없어서 검색 실패함
				}
				
				// With no wait time, existence alone decides, and the stored value is a single
				// size read.
				if(waitTime <= 0){
					// 대기시간이 없다면
					if(conn.existFile(rPath) == false){
						return null; // 파일이 없으면
					}
					
					eleDic.put(id, conn.getFileSize(rPath,false)); // 파일이 있으면 이 파일의 크기를 검색하여 등록한다.
					
					return existNextId; // 찾았을 경우 반환값이 다음에 수행될 항목이다.
				}
				
				// 대기시간이 있으면 파일 크기 변화로 완성 여부를 판단한다.
				long size1 = conn.getFileSize(rPath,false);
				
				// A size of -1 is treated as a missing file.
				if(size1 == -1){
					return null; // 파일이 없다면
				}
				
				// 대기시간 설정에 따른 대기
				Thread.sleep(waitTime * 1000);
				
				// This read comes waitTime seconds after the first; for example, 10 gives a 10000
				// ms gap, and the executing thread is blocked meanwhile.
				long size2 = conn.getFileSize(rPath,false);
				
				if(size2 == -1){
					// 중간에 없어졌으면
					return null; 
				}

				if((monitor != null) && monitor.isLogModDebug()){
					monitor.debug(Messages.getString("ExistFileAction.sizeCheck", size1,size2));
				}
				
				// Any change in size during the wait marks the file as still being written, so
				// this run reports it as not found.
				if(size2 != size1){
					return null; // 크기가 변하였다면 아직 생성중인 파일로 판단한다.
				}
				
				eleDic.put(id, size2); // 파일 크기 등록
				
				return existNextId; // 찾았을 경우 반환값이 다음에 수행될 항목이다. 
			}catch(FileNotFoundException e){
				return null;
			}finally{
				if(own != null) own.close();
			}
	}
}
