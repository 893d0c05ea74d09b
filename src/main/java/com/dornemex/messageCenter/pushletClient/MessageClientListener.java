/*
 * Ties the message client to the web application's lifetime: at startup it loads the Pushlet
 * settings from WEB-INF and starts the client, and at shutdown it stops the client.
 */
package com.dornemex.messageCenter.pushletClient;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import nl.justobjects.pushlet.core.Config;
import nl.justobjects.pushlet.util.PushletException;

/**
 * 客户端启动：Web应用启动时读取Pushlet配置并启动客户端，停止时停止客户端
 */
public class MessageClientListener
		implements ServletContextListener
{
	@Override
	public void contextInitialized(ServletContextEvent sce)
	{
		try
		{
			Config.load(sce.getServletContext().getResourceAsStream("/WEB-INF/pushlet.properties"));
		} catch (PushletException e)
		{
			// Rethrown unchecked, so the client is not started without its settings.
			throw new IllegalStateException(e);
		}
		MessageClient.getInstance().startClient(true);
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce)
	{
		MessageClient.getInstance().stopClient();
	}
}
