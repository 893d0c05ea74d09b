package example;

import com.dornemex.messageCenter.IWorker;
import com.dornemex.messageCenter.Message;
import com.dornemex.messageCenter.MessageException;
import com.dornemex.messageCenter.common.ObjectFactory;

/**
 * Example business code of a client: answers a request of the server by pushing a message on
 * /demo/reply whose SOURCEID is the request's id.
 */
public class ReplyWorker implements IWorker {
	public Message process(Message message) throws MessageException {
		Message reply = new Message();
		reply.setEnterpriseId(ObjectFactory.getInstance().getClientManager().getClientId());
		reply.setSubject("/demo/reply");
		reply.setField(Message.SOURCEID, message.getId());
		reply.setField("ANSWER", "reply to " + message.getField("TEXT"));
		ObjectFactory.getInstance().getMessageServer().pushMessage(reply);
		return reply;
	}
}
