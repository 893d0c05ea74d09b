package example;

import com.dornemex.messageCenter.IMessage;
import com.dornemex.messageCenter.Message;
import com.dornemex.messageCenter.MessageException;
import com.dornemex.messageCenter.common.ObjectFactory;

import java.io.IOException;
import java.util.Collections;
import java.util.TreeMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Example business code, on the server or on a client:
 * /example?action=push|get&subject=/demo/news&client=c1&TEXT=hello pushes a message or requests data
 * through the message center. client is the client a server addresses; a client leaves it out and
 * sends under its own id. The other parameters are the message's fields.
 */
public class MessageServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		IMessage messageServer = ObjectFactory.getInstance().getMessageServer();
		Message message = new Message();
		message.setSubject(request.getParameter("subject"));
		for (String name : Collections.list(request.getParameterNames())) {
			if (!name.equals("action") && !name.equals("subject") && !name.equals("client")) {
				message.setField(name, request.getParameter(name));
			}
		}
		response.setContentType("text/plain;charset=UTF-8");
		try {
			String client = request.getParameter("client");
			message.setEnterpriseId(client != null ? client : ObjectFactory.getInstance().getClientManager().getClientId());
			if ("get".equals(request.getParameter("action"))) {
				Message reply = messageServer.getMessage(message);
				response.getWriter().println(reply == null ? "no reply" : "reply " + new TreeMap<String, String>(reply.getBody()));
			} else {
				messageServer.pushMessage(message);
				response.getWriter().println("pushed " + message.getId());
			}
		} catch (MessageException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.getWriter().println("failed (" + e.getErrorCode() + ") " + e.getMessage());
		}
	}
}
