/*
 * Entry point for outgoing traffic: start starts the adapter with this server as callback and sets
 * up the queue once, while pushMessage and getMessage store a new message in the pool before
 * handing it to the adapter.
 */
package com.dornemex.messageCenter.common;

import com.dornemex.messageCenter.IAdapter;
import com.dornemex.messageCenter.IMessage;
import com.dornemex.messageCenter.IMessagePool;
import com.dornemex.messageCenter.IMessageQueue;
import com.dornemex.messageCenter.Message;
import com.dornemex.messageCenter.MessageException;

/**
 * 
 * 消息服务，消息保存后交由适配器推送或请求数据<br>
 * 
 * 
 */
public class MessageServer implements IMessage {

	private IMessagePool getMessagePool() {
		return ObjectFactory.getInstance().getMessagePool();
	}

	private IMessageQueue getMessageQueue() {
		return ObjectFactory.getInstance().getQueue();
	}

	private IAdapter getMessageAdapter() {
		return ObjectFactory.getInstance().getAdapter();
	}
	
	private boolean isStarted = false;

	public void start() throws MessageException {
		// The adapter is started on every call, but the queue's setup runs only on the first.
		getMessageAdapter().start(this);
		if(!isStarted){
			// 启动处理队列
			getMessageQueue().setup();
			this.isStarted=true;
		}
		
	}

	public void pushMessage(Message message) throws MessageException {
		this.saveMessage(message);
		getMessageAdapter().pushMessage(message);
	}

	private void saveMessage(Message message) throws MessageException {
		if (message.getStatus() == Message.ADDNEW) {
			message.setDirector(Message.SAVED);
			// A duplicate id surfaces as DuplicateKeyException from the pool and is not caught
			// here, so the adapter is never called for it.
			getMessagePool().saveMessage(message);
		}
	}

	public Message getMessage(Message message) throws MessageException {
		this.saveMessage(message);
		return getMessageAdapter().getMessage(message);
	}
}
