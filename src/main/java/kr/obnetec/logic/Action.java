package kr.obnetec.logic;

import java.util.Map;

import kr.obnetec.properties.PropertyContainer;

/**
 * Action은 사용자 정의 언어 요소로 Java코드로 구현된 액션을 수행합니다.
 * <br>
 * <br>ActionLogicElement에 각 Action을 구현하는 Java 클래스를 설정하여 사용합니다.
 * <br>
 * <br>다음은 SendMailAction Action 구현 예제입니다.
 *      <pre>
     <code>
     &#x2f;**
      * SendMailAction실행시 gmail로 메일을 전송합니다.
      *
      *&#x2f;
     public class SendMailAction extends BaseAction {

         public SendMailAction() {
        }

        &#x40;Override
        public String executeAction(Map&lt;String, Object&gt; variables, ExecuteMonitor monitor, LogicExecuteContext context) throws Exception {
             String body = "111";
             String from = "sender";
             String to = "receiver";
             String subject = "test";
             String userId = EnUtility.getString(variables.get("userId"), null);
             String pw = EnUtility.getString(variables.get("pw"), null);
             Properties props = new Properties();
             props.put("mail.smtp.starttls.enable", "true");
             props.put("mail.smtp.host", "smtp.gmail.com");
             props.put("mail.smtp.port", "587");
             props.put("mail.smtp.auth", "true");
             props.put("mail.smtp.ssl.trust", "smtp.gmail.com");

             Session session = Session.getInstance(props,
                 new javax.mail.Authenticator() {
                     protected PasswordAuthentication getPasswordAuthentication() {
                         return new PasswordAuthentication(userId, pw);
                     }
                 });

             try {
                 Message message = new MimeMessage(session);
                 message.setFrom(new InternetAddress(from + "@gmail.com"));
                 message.setRecipients(Message.RecipientType.TO,
                         InternetAddress.parse(to + "@gmail.com"));
                 message.setSubject(subject);
                 message.setText(body);
                 Transport.send(message);
                 return "success";
             } catch (Exception e) {
                 throw e;
             }
        }

    }
     </code>
      </pre>
 * <br>
 * <br>다음은 위와 같이 작성된 sendMail.dff파일 예제 입니다.
 *
 *      <pre>
      &lt;dff&gt;
         &lt;Logic&gt;sendMail&lt;/Logic&gt;
         &lt;startId&gt;start&lt;/startId&gt;
         &lt;elements&gt;
             &lt;StartLogicElement&gt;
                 &lt;id&gt;start&lt;/id&gt;
                 &lt;nextId&gt;sendMail&lt;/nextId&gt;
             &lt;/StartLogicElement&gt;
             &lt;EndLogicElement&gt;
                 &lt;id&gt;end&lt;/id&gt;
             &lt;/EndLogicElement&gt;
             &lt;ActionLogicElement&gt;
                 &lt;id&gt;sendMail&lt;/id&gt;
                 &lt;className&gt;SendMailAction&lt;/className&gt;
                 &lt;nextId&gt;end&lt;/nextId&gt;
             &lt;/ActionLogicElement&gt;
         &lt;/elements&gt;
     &lt;/dff&gt;
      </pre>
 *
 *
 * @see BaseAction
 * @see kr.obnetec.logic.code.Code
 *
 */
public interface Action extends PropertyContainer {

    /**
     * Action 초기화 함수, 최초 Logic초기화 시 호출 된다.
     *
     * @param handler  현재 Logic을 실행하는 LogicHandler
     * @param id  현재 Action의 ID
     * @param properties  ActionLogicElement에 정의된 속성
     * @throws LogicException  초기화 중 에러가 발생할 경우
     */
    public void init(LogicHandler handler, String id,
            Map<String, String> properties) throws LogicException;

    /**
     * Action 수행 함수, 실행 로직 실행 시 호출 된다.
     * 
     * @param variables   Logic 변수
     * @param monitor 모니터
     * @param context  Logic 실행 컨텍스트
     * @return Action 수행 가 반환된다.
     * @throws Exception  액션 수행 중 에러가 발생할 경우.
     */
    public String execute(Map<String, Object> variables,
            ExecuteMonitor monitor, LogicExecuteContext context)
            throws Exception;

    /**
     * Action 종료 함수, Logic 종료 시 호출 된다.
     */
    public void destroy();

    /**
     * 정의된 작업에 필요한 환경 설정 또는 속성에 대해서 에러 발생 여부를 체크한다. 
     * 에러가 발생할 경우 에러 메시지를 반환하며 그렇지 않을 경우는 null를 반환한다.
     * 
     * @return 에러 메시지
     */
    public String validateError();

    /**
     * 정의된 작업에 필요한 환경 설정 또는 속성에 대해서 warning 발생 여부를 체크한다. 
     * warning가 발생할 경우 warning 메시지를 반환하며 그렇지 않을 경우는 null를 반환한다.
     * 
     * @return 오류 메시지
     */
    public String validateWarning();

    /**
     * Action 실행시 발생할수 있는 예외에 대한 처리를 ExceptionInfo를 이용해서 설정한다.
     * 해당 Exception 타입, 다음 처리할 LogicElement 등을 설정한다.
     * 
     * @return ExceptionIinfo 배열
     */
    public ExceptionInfo[] getDefaultExceptionInfos();
}
