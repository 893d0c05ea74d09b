/*
 * Pushlet subscriber hook that runs after a data event has been sent. It moves the message with
 * that id to the pool's old set and marks it SENDED in ServerAdapter's table of synchronous
 * requests awaiting replies.
 */
package com.dornemex.messageCenter.server;

import com.dornemex.messageCenter.IMessagePool;
import com.dornemex.messageCenter.MessageException;
import com.dornemex.messageCenter.common.ObjectFactory;

import nl.justobjects.pushlet.core.Event;
import nl.justobjects.pushlet.core.Subscriber;

import org.apache.log4j.Logger;

public class MySubscriber
		extends Subscriber
{
	public static final Logger logger = Logger.getLogger(MySubscriber.class);

	/**
	 * @tips 此方法是事后处理，服务器在发出数据后，会调用该方法
	 * @param event
	 */
	@Override
	protected void afterPush(Event event)
	{
		// 数据发送后处理
		if (event.getEventType().equals("data"))
		{
			// Events of any other type are ignored.
			IMessagePool messagePool = ObjectFactory.getInstance().getMessagePool();
			String msgId = event.getMessageId();
			logger.debug(event.toQueryString());
			try
			{

				// A pool failure is only logged; the SENDED mark below is still applied.
				messagePool.moveMessage2Old(msgId);
			} catch (MessageException e)
			{
				logger.error(e.getMessage(), e);
			}
			ServerAdapter.changeNeedRespMessageStatus(msgId);
		}
	}
}
