/*
 * Server-side Pushlet controller. On join it verifies the client's id, timestamp and token and
 * stores the id in the session. After listening starts it pushes that client's pending messages,
 * and it routes publish and get-data requests into the message queue. Incoming requests are
 * stamped with the session's enterprise id, so the id on a queued message comes from the session
 * rather than from the request fields. Publish replies with an acknowledgement at once, while
 * get-data waits for the queue's execute result.
 */
package com.dornemex.messageCenter.server;

import com.dornemex.messageCenter.IClientManager;
import com.dornemex.messageCenter.IMessage;
import com.dornemex.messageCenter.IMessagePool;
import com.dornemex.messageCenter.IMessageQueue;
import com.dornemex.messageCenter.Message;
import com.dornemex.messageCenter.MessageException;
import com.dornemex.messageCenter.common.ObjectFactory;
import com.dornemex.messageCenter.utils.SecretKeyUtil;

import java.util.List;

import nl.justobjects.pushlet.core.Command;
import nl.justobjects.pushlet.core.Controller;
import nl.justobjects.pushlet.core.Event;
import nl.justobjects.pushlet.util.PushletException;

public class MyController
		extends Controller
{
	private IMessagePool getMessagePool()
	{
		return ObjectFactory.getInstance().getMessagePool();
	}

	private IClientManager getClientManager()
	{
		return ObjectFactory.getInstance().getClientManager();
	}

	private IMessage getMessageServer()
	{
		return ObjectFactory.getInstance().getMessageServer();
	}

	private IMessageQueue getMessageQueue()
	{
		return ObjectFactory.getInstance().getQueue();
	}

	/**
	 * 消息的客户端id 取自会话中已校验的客户端id
	 */
	private void bindSessionEnterpriseId(Event reqEvent)
	{
		String enterpriseId = session.getEnterpriseId();
		// If no id is set in the session, an empty string is written, replacing any ENTERPRISEID
		// the client sent.
		reqEvent.setField("ENTERPRISEID", enterpriseId == null ? "" : enterpriseId);
	}


	/**
	 * 检验客户端id与密钥 如果通过校验 将客户端id 放入 Session 中
	 */
	@Override
	protected void doJoinBefore(Command aCommand) throws PushletException
	{
		// 客户id
		String enterpriseId = aCommand.reqEvent.getField("ENTERPRISEID");
		// 校验串
		String r = aCommand.reqEvent.getField("r");
		String t = aCommand.reqEvent.getField("t");
		long l_t;
		try
		{
			l_t = Long.parseLong(t);
		} catch (NumberFormatException e)
		{
			// 缺少或无效的时间戳按 0 处理，由校验作为空参数拒绝
			l_t = 0;
		}
		// 密钥
		String secretKey = getClientManager().getSecretKey(enterpriseId);
		try
		{
			// A failed check first sends a nack with the error code to the client, then aborts the
			// join by throwing. The session id is stored only when verification passes.
			SecretKeyUtil.verifyData(enterpriseId,secretKey,l_t,r);
		} catch (MessageException e)
		{
			createErrorEvent(aCommand, e);
			throw new PushletException(e);
		}
		session.setEnterpriseId(enterpriseId);
	}

	protected Event createErrorEvent(Command aCommand, MessageException err)
	{
		// create response event
		Event responseEvent = new Event("nack");
		// The nack carries the session id, a reason built from the error message, and the
		// MessageException's error code.
		responseEvent.setField("p_id", session.getId());
		responseEvent.setField("p_reason", "unexpected error: " + err.getMessage());

		responseEvent.setField("p_errorcode", err.getErrorCode());

		aCommand.setResponseEvent(responseEvent);

		// Sent at once as a control response rather than left for the caller.
		sendControlResponse(aCommand);

		return responseEvent;
	}
	/**
	 *	客户端开始监听后，推送尚未发送的消息
	 */
	@Override
	protected void dolistenAfter(Command aCommand) throws PushletException
	{
		//激发主动推送 
		String enterpriseId = session.getEnterpriseId();
		// Uses the id that doJoinBefore stored in the session. Each pending message goes out
		// through the message server.
		List<Message> messageList = getMessagePool().getUnPushedMessage(enterpriseId);
		for (Message message : messageList)
		{
			getMessageServer().pushMessage(message);
		}
	}
	
	
	/**
	 * 来自客户端推送消息
	 */
	@Override
	protected void doPublish(Command aCommand)
	{
		Event responseEvent = null;
		try
		{
			// A missing p_subject produces a nack and nothing is queued.
			String subject = aCommand.reqEvent.getField("p_subject");
			if (subject == null)
			{
				responseEvent = new Event("nack");
				responseEvent.setField("p_id", session.getId());
				responseEvent.setField("p_reason", "no subject provided");
			} else
			{
				aCommand.reqEvent.setField("p_from", session.getId());
				aCommand.reqEvent.setField("p_event", "data");
				bindSessionEnterpriseId(aCommand.reqEvent);
				
				// The acknowledgement is created before queueing. If receive throws, the catch
				// replaces it with a nack naming the error.
				responseEvent = new Event("publish-ack");
				getMessageQueue().receive(Message.fromEvent(aCommand.reqEvent));
			}
		} catch (Throwable t)
		{
			// Throwable is caught, so any failure becomes a nack. The finally block attaches
			// whichever event was built.
			responseEvent = new Event("nack");
			responseEvent.setField("p_id", session.getId());
			responseEvent.setField("p_reason", "unexpected error: " + t);
			warn("doPublish() error: " + t);
		} finally
		{
			// 返回确认
			aCommand.setResponseEvent(responseEvent);
		}
	}
	
	/**
	 * 获得数据消息，同步方式，客户端阻塞 直到获得返回数据
	 */
	@Override
	protected void doGetData(Command aCommand)
	{
		Event responseEvent = null;
		try
		{
			String subject = aCommand.reqEvent.getField("p_subject");
			if (subject == null)
			{
				responseEvent = new Event("nack");
				responseEvent.setField("p_id", session.getId());
				responseEvent.setField("p_reason", "no subject provided");
			} else
			{
				aCommand.reqEvent.setField("p_from", session.getId());
				aCommand.reqEvent.setField("p_event", "data");
				bindSessionEnterpriseId(aCommand.reqEvent);
				// execute blocks until the queue returns a reply message, which is turned back
				// into a server event tagged as data.
				Message retData = getMessageQueue().execute(Message.fromEvent(aCommand.reqEvent));
				responseEvent = retData.toServerEvent();
				responseEvent.setField("p_event", "data");
			}
		} catch (MessageException t)
		{
			responseEvent = new Event("nack");
			responseEvent.setField("p_id", session.getId());
			responseEvent.setField("p_reason", "unexpected error: " + t);

			responseEvent.setField("p_errorcode", t.getErrorCode());
			warn("doGetData() error: " + t);
		} finally
		{
			// 返回确认
			aCommand.setResponseEvent(responseEvent);
		}
	}
	

}
