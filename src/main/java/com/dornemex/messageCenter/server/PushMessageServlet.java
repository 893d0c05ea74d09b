/*
 * Pushlet servlet that, after the library's own initialization, starts the message server obtained
 * from ObjectFactory.
 */
package com.dornemex.messageCenter.server;

import com.dornemex.messageCenter.IMessage;
import com.dornemex.messageCenter.MessageException;
import com.dornemex.messageCenter.common.ObjectFactory;

import javax.servlet.ServletException;

import nl.justobjects.pushlet.servlet.Pushlet;

/**
 * 这是一个消息推送接受处理的servlet
 * 
 */
public class PushMessageServlet
		extends Pushlet
{

	private static final long serialVersionUID = -887275690005663396L;

	/**
	 * init the message server
	 */
	@Override
	public void init() throws ServletException
	{
		super.init();
		IMessage messageServer = ObjectFactory.getInstance().getMessageServer();
		try
		{
			// A start failure is wrapped in a ServletException, so the container fails this
			// servlet's initialization.
			messageServer.start();
		} catch (MessageException e)
		{
			throw new ServletException("初始化消息推送框架失败。 ", e);
		}

	}
}
