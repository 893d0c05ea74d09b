/*
 * Client-side adapter for the message center. On start it re-pushes the messages the pool still
 * holds as unpushed for this client, then subscribes the shared MessageClient to every subject
 * that has a registered worker. Outgoing and synchronous requests go through MessageClient, and
 * each message's pool entry is moved to the old set. Subjects get the client id as a prefix.
 */
package com.dornemex.messageCenter.pushletClient;

import com.dornemex.messageCenter.IAdapter;
import com.dornemex.messageCenter.IClientManager;
import com.dornemex.messageCenter.IMessage;
import com.dornemex.messageCenter.IMessagePool;
import com.dornemex.messageCenter.IWorker;
import com.dornemex.messageCenter.Message;
import com.dornemex.messageCenter.MessageException;
import com.dornemex.messageCenter.common.ObjectFactory;

import java.util.List;
import java.util.Map;

public class ClientAdapter
		implements IAdapter
{

	private MessageClient getMessageClient()
	{
		return MessageClient.getInstance();
	}

	private IMessagePool getMessagePool()
	{
		return ObjectFactory.getInstance().getMessagePool();
	}

	private IClientManager getClientManager()
	{
		return ObjectFactory.getInstance().getClientManager();
	}
	

	@Override
	public void start(IMessage messageServer) throws MessageException
	{
		// 消息重发
		List<Message> msgList = getMessagePool().getUnPushedMessage(getClientManager().getClientId());
		// A null list from the pool skips resending. Each message is resent through the given
		// message server, not directly through MessageClient.
		if (msgList != null)
		{
			for (Message message : msgList)
			{
				messageServer.pushMessage(message);
			}
		}
		//订阅
		Map<String, IWorker> workers = getClientManager().getWorkers();
		// Subscribing calls into the pushlet client that MessageClient creates at login, so it
		// needs a joined session.
		for (String subject : workers.keySet())
		{
			getMessageClient().subscribe(subject);
		}
		
	}

	/*
	 * 客户端消息发送，需要保存发送前的消息
	 */
	@Override
	public void pushMessage(Message message) throws MessageException
	{
		getMessageClient().pushMessage(message);
		// The pool entry is moved only after publish returns. A failed publish throws first and
		// leaves the message unpushed for the next start.
		getMessagePool().moveMessage2Old(message.getId());
	}

	/**
	 * @tips 客户端接收消息，客户端的消息都是通过阻塞方式获得消息，因此，无需关注
	 * @param message
	 * @throws MessageException
	 */
	@Override
	public void receive(Message message) throws MessageException
	{
		
	}

	/**
	 * @tips 客户端主题，为防止主题重复需要加上 "/" + 客户端 id
	 * @param subject
	 * @return 
	 * @throws MessageException
	 */
	@Override
	public String processSubject(String subject) throws MessageException
	{
		// No separator is inserted after the id, so client id "42" with subject "/orders" gives
		// "/42/orders".
		return "/" + getClientManager().getClientId() + subject;
	}

	/**
	 * @tips 客户端获得消息，需要保存发送前的消息
	 * @param message
	 * @throws MessageException
	 */
	@Override
	public Message getMessage(Message message) throws MessageException
	{
		// The entry is moved before the request is sent, so it is moved even if the blocking
		// request then throws.
		getMessagePool().moveMessage2Old(message.getId());
		return getMessageClient().getMessage(message);
	}




}
