package example;

import com.dornemex.messageCenter.IWorker;
import com.dornemex.messageCenter.Message;

import org.apache.log4j.Logger;

/**
 * Example business code: logs each message of its subject and answers it with ANSWER = "echo " + TEXT.
 */
public class EchoWorker implements IWorker {
	private static final Logger logger = Logger.getLogger(EchoWorker.class);

	public Message process(Message message) {
		logger.info("processed " + message.getSubject() + " " + message.getId() + " TEXT=" + message.getField("TEXT"));
		Message answer = new Message();
		answer.setField("ANSWER", "echo " + message.getField("TEXT"));
		return answer;
	}
}
