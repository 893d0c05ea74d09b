/*
 * Server-side adapter that multicasts messages through the Pushlet dispatcher and handles
 * synchronous requests by polling a static table keyed by message id. In that table, a null entry
 * means the request is registered, and a SENDED message means MySubscriber saw it go out. Any
 * other message is the client's reply, stored through receive.
 */
package com.dornemex.messageCenter.server;

import com.dornemex.messageCenter.IAdapter;
import com.dornemex.messageCenter.IMessage;
import com.dornemex.messageCenter.Message;
import com.dornemex.messageCenter.MessageException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import nl.justobjects.pushlet.core.Dispatcher;
import nl.justobjects.pushlet.core.Event;

public class ServerAdapter
		implements IAdapter
{
	
	/**
	 * Shared across all instances and threads. getMessage removes its entry on every exit path.
	 */
	private static Map<String,Message> needRespMessage = Collections.synchronizedMap(new HashMap<String,Message>());
	
	private static synchronized void putMap(String id,Message m){
		//同步处理
		needRespMessage.put(id, m);
	}
	
	public static synchronized void changeNeedRespMessageStatus(String id){
		// 已收到的响应不被覆盖
		if(needRespMessage.containsKey(id) && needRespMessage.get(id) == null){
			// 状态 SENDED 表示消息已发出、尚未收到响应
			Message sendMessage = new Message();
			sendMessage.setStatus(Message.SENDED);
			putMap(id,sendMessage);
		}
	}
	
	
	@Override
	public void start(IMessage messageServer) throws MessageException
	{
		
	}

	/**
	 * 推送消息：不需要保存发送前的消息
	 */
	@Override
	public void pushMessage(Message message) throws MessageException
	{
		Event event = message.toEvent();
		// Tagged as a data event so that MySubscriber.afterPush acts on it after delivery.
		event.setField("p_event", "data");
		// 发送消息
		Dispatcher.getInstance().multicast(event);

	}

	/**
	 * 接收完成消息
	 */
	@Override
	public void receive(Message message) throws MessageException
	{
		String sourceID = message.getField(Message.SOURCEID);
		// A reply is stored only when its SOURCEID equals the id of a request that getMessage has
		// registered.
		if(sourceID != null && needRespMessage.containsKey(sourceID)){
			putMap(sourceID,message);
		}		
	}


	@Override
	public String processSubject(String subject) throws MessageException
	{
		return subject;
	}

	/**
	 * @tips 获得消息
	 * @param message
	 * @return 消息
	 */
	@Override
	public Message getMessage(Message message) throws MessageException
	{
		//此方法 是同步的 
		String messageId = message.getId();
		//记录消息
		putMap(message.getId(),null);
		//发消息 
		pushMessage(message);
		//等待客户端立即反应 0.05秒
		try
		{
			Thread.sleep(50);
		} catch (InterruptedException e1)
		{
			needRespMessage.remove(messageId);
			Thread.currentThread().interrupt();
			return null;
		}
		//消息未发出时直接返回
		Message retMsg = needRespMessage.get(messageId);
		// An entry still null after 50 ms means the push was not confirmed as sent, so the call
		// gives up at once.
		if (retMsg == null)
		{
			needRespMessage.remove(messageId);
			return null;
		}
		//如果收到直接返回
		if (retMsg.getStatus() != Message.SENDED)
		{
			needRespMessage.remove(messageId);
			return retMsg;
		}
		
		//没收到消息，继续等待
		for(int i = 5;i>0;i--){
			try
			{
				Thread.sleep(300);
			} catch (InterruptedException e1)
			{
				needRespMessage.remove(messageId);
				Thread.currentThread().interrupt();
				return null;
			}
			retMsg = needRespMessage.get(messageId);
			if(retMsg != null &&retMsg.getStatus() != Message.SENDED){
				//当返回数据不为空时清空
				needRespMessage.remove(messageId);
				return retMsg;
			}
		}
		//超时未收到响应
		needRespMessage.remove(messageId);
		return null;
	}

}
