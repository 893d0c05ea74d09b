/*
 * Singleton pushlet client that logs in to the message server with a signed, time-stamped join,
 * listens in pull mode, and puts received data events on the shared message queue. Start-up runs
 * on a MessageListener thread. Aborts, listener errors and failed start-ups go through reStart,
 * which waits 30 seconds and then starts a fresh listener with a new login, unless stopClient has
 * cleared hostIsLive meanwhile. Status moves from STOP to RUNNING only after listening succeeds,
 * and loginServer acts only in STOP. Publish, subscribe and blocking get-data calls all use the
 * pushletClient created at login.
 */
package com.dornemex.messageCenter.pushletClient;

import com.dornemex.messageCenter.IClientManager;
import com.dornemex.messageCenter.IMessage;
import com.dornemex.messageCenter.IMessageQueue;
import com.dornemex.messageCenter.Message;
import com.dornemex.messageCenter.MessageException;
import com.dornemex.messageCenter.common.ObjectFactory;
import com.dornemex.messageCenter.utils.SecretKeyUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import nl.justobjects.pushlet.core.Event;
import nl.justobjects.pushlet.core.Protocol;
import nl.justobjects.pushlet.pushletclient.PushletClient;
import nl.justobjects.pushlet.pushletclient.PushletClientListener;
import nl.justobjects.pushlet.util.PushletException;

import org.apache.log4j.Logger;

public class MessageClient
		implements PushletClientListener, Protocol
{
	public static final Logger logger = Logger.getLogger(MessageClient.class);
	/**
	 * 登录
	 */
	public static final String STATUS_LOGIN = "LOGIN";
	/**
	 * 已登陆正在监听服务
	 */
	public static final String STATUS_RUNNING = "RUNNING";
	/**
	 * 初始状态
	 */
	public static final String STATUS_STOP = "STOP";

	private static MessageClient instance;
	private static ReentrantLock lock = new ReentrantLock();

	/**
	 * The lock is taken only when no instance exists, and the check is repeated under it so that
	 * two racing callers create a single instance.
	 */
	public static MessageClient getInstance()
	{
		if (instance == null)
		{
			try
			{
				lock.lock();
				if (instance == null)
				{
					instance = new MessageClient();
				}
			} finally
			{
				lock.unlock();
			}
		}
		return instance;
	}

	/**
	 * Holds one of the STATUS_ constants. It starts at STOP, becomes RUNNING in runing, and goes
	 * back to STOP on abort, a failed listen or stopClient.
	 */
	private String status = STATUS_STOP;
	private String errMessage = "";

	private PushletClient pushletClient = null;

	private MessageListener messagelistener = null;

	/**
	 * stopClient clears this and startClient sets it again. reStart reads it before and after its
	 * wait to decide whether to reconnect.
	 */
	private boolean hostIsLive = true;

	private boolean isDebug = false;

	private MessageClient()
	{

	}

	/*
	 * 启动客户端侦听服务
	 */
	private void runing() throws PushletException
	{
		p("启动监听。");
		try
		{
			getMessageServer().start();

			// 默认使用pull模式
			pushletClient.listen(getInstance(), "pull");
			status = STATUS_RUNNING;
		} catch (PushletException pe)
		{
			p("Error in setting up pushlet session pe=" + pe);// 错误在建立Pushlet会话
			errMessage = pe.getMessage();
			status = STATUS_STOP;
			if (isDebug)
			{
				pe.printStackTrace();
			}
			// Rethrown so that MessageListener logs it and schedules a reStart.
			throw pe;
		}
		p("监听已启动。");
	}

	@Override
	public void onAbort(Event theEvent)
	{
		p("服务器中止.");// server abort
		status = STATUS_STOP;
		// reStart runs on the pushlet callback's own thread, which blocks there for the 30-second
		// wait.
		reStart();
	}

	/**
	 * 接收数据
	 */
	@Override
	public void onData(Event theEvent)
	{
		p("接收数据.");
		try
		{
			// 放入队列
			getMessageQueue().receive(Message.fromEvent(theEvent));
		} catch (MessageException e)
		{
			logger.error(e);
		}
	}
	
	@Override
	public void onHeartbeat(Event theEvent)
	{
		p("心跳.");
	}

	/**
	 * 服务器异常处理
	 */
	@Override
	public void onError(String message, Throwable t)
	{
		this.errMessage = message;
		p("onError," + message);// 接收数据时发生异常
		// ThreadDeath ends without reconnecting; every other error triggers reStart.
		if (t instanceof ThreadDeath)
		{
			p("ThreadDeath");
		} else
		{
			reStart();
		}

	}

	public void p(String s)
	{
		// In debug mode text goes to standard out. Otherwise every message, routine ones included,
		// is logged at error level.
		if (this.isDebug)
		{
			System.out.println(s);
		} else
		{
			logger.error(s);
		}
	}

	public void loginServer() throws MessageException
	{
		p("尝试重新登录，当前状态" + status);
		// Only a stopped client logs in. In any other state the call just logs and returns. A
		// successful login leaves status at STOP until runing sets RUNNING.
		if (status.equals(STATUS_STOP))
		{
			p("login.");
			String serverUrl = getClientManager().getServerUrl();
			String enterpriseID = getClientManager().getClientId();
			String secretKey = getClientManager().getSecretKey(enterpriseID);
			if (serverUrl == null || enterpriseID == null || secretKey == null)
			{
				errMessage = "服务器地址、客户端id或密钥未设置。";
				throw new MessageException(errMessage);
			}

			// The join carries the client id, the current time in milliseconds, and a token from
			// SecretKeyUtil over the id, key and that time. The server's doJoinBefore parses t and
			// verifies r from the same inputs.
			long t = System.currentTimeMillis();
			String r = SecretKeyUtil.encrypt(enterpriseID, secretKey, t);

			Map<String, String> attrs = new HashMap<String, String>();
			attrs.put("ENTERPRISEID", enterpriseID);
			attrs.put("r", r);
			attrs.put("t", String.valueOf(t));

			// Each login replaces the previous PushletClient with a new one.
			pushletClient = new PushletClient(serverUrl);
			if (getClientManager().isProxy())
			{
				pushletClient.setProxyOptions(getClientManager().getProxyHost(), getClientManager().getProxyPort(), null,
						null, null, null);
			}
			pushletClient.setDebug(isDebug);
			try
			{
				pushletClient.join(attrs);
			} catch (PushletException e)
			{
				errMessage = e.getMessage();
				// The pushlet error code is kept on the MessageException.
				throw new MessageException(e.getErrorCode(), e.getMessage());
			}
		}
		p("登录成功，当前状态" + status);
	}

	/**
	 * Synchronized, so concurrent triggers run one after another. Each one still reconnects if
	 * hostIsLive is set after its wait.
	 */
	private synchronized void reStart()
	{
		if (hostIsLive)
		{
			p("尝试重启.....");
			try
			{
				// 为防止重连服务器过于频繁
				Thread.sleep(30000);
			} catch (InterruptedException e1)
			{
				logger.error("thread.sleep error.", e1);
				// Restores the interrupt flag. The restart still goes ahead afterwards if
				// hostIsLive remains set.
				Thread.currentThread().interrupt();
				logger.error("Thread.sleep  Thread.currentThread().interrupt()");
			}
			// 等待期间已停止客户端时不再重启
			if (hostIsLive)
			{
				// startClient(true) stops the current client and launches a new listener that logs
				// in again.
				startClient(true);
			}
		}

	}

	/**
	 * 侦听私有类，在断开服务器重连时使用
	 * 
	 */
	private class MessageListener
			extends Thread
	{

		/**
		 * When false, the thread skips loginServer and goes straight to runing.
		 */
		private boolean needLogin = true;

		public MessageListener(boolean needLogin)
		{
			this.needLogin = needLogin;
		}

		@Override
		public void run()
		{

			MessageClient client = MessageClient.getInstance();

			try
			{
				if (needLogin)
				{
					client.loginServer();
				}
				client.runing();
			} catch (Exception e)
			{
				if (isDebug)
				{
					e.printStackTrace();
				}
				logger.error("消息监听启动失败", e);
				// Any start-up failure, including a failed login, schedules another attempt after
				// reStart's wait.
				client.reStart();
			}
		}
	}

	public void startClient(boolean needLogin)
	{
		p("尝试重启客户端.");
		// stopClient clears hostIsLive, so it is set true again before the new listener starts.
		stopClient();
		hostIsLive = true;
		messagelistener = new MessageListener(needLogin);
		messagelistener.start();
		p("完成重启客户端");
	}

	public void stopClient()
	{
		// hostIsLive and status are reset only when a pushlet client exists. The listener thread
		// is interrupted in either case.
		if (pushletClient != null)
		{
			p("停止客户端");
			try
			{
				hostIsLive = false;
				status = MessageClient.STATUS_STOP;
				pushletClient.stopListen();
				
			} catch (PushletException e)
			{
				logger.error("停止客户端失败", e);
			}
			p("客户端已停止");
		}
		if (messagelistener != null)
		{
			messagelistener.interrupt();
			messagelistener = null;
		}
	}

	/**
	 * 推送消息
	 * 
	 * @param message
	 * @throws MessageException
	 */
	public void pushMessage(Message message) throws MessageException
	{
		try
		{
			// The body map is changed in place: MESSAGEID and ENTERPRISEID are added, with the
			// enterprise id taken from the client manager.
			Map<String, String> data = message.getBody();
			message.setEnterpriseId(getClientManager().getClientId());
			data.put("MESSAGEID", message.getId());
			data.put("ENTERPRISEID", message.getEnterpriseId());

			pushletClient.publish(message.getSubject(), data);
		} catch (PushletException e)
		{
			throw new MessageException(e.getErrorCode(), e.getMessage());
		}
	}

	/**
	 * 订阅某主题，否则后台不发送消息
	 * 
	 * @param subject
	 * @throws MessageException
	 */
	public void subscribe(String subject) throws MessageException
	{
		try
		{
			pushletClient.subscribe(subject);
		} catch (PushletException e)
		{
			throw new MessageException(e);
		}
	}

	/**
	 * 获得消息
	 * 
	 * @param message
	 * @return
	 * @throws MessageException
	 */
	public Message getMessage(Message message) throws MessageException
	{
		Message retData = null;
		try
		{
			Map<String, String> data = message.getBody();
			message.setEnterpriseId(getClientManager().getClientId());
			data.put("MESSAGEID", message.getId());
			data.put("ENTERPRISEID", message.getEnterpriseId());

			// Blocks in pushletClient.getData until the server replies, then converts the returned
			// event into a Message.
			retData = Message.fromEvent(pushletClient.getData(message.getSubject(), data));
		} catch (PushletException e)
		{
			throw new MessageException(e.getErrorCode(), e.getMessage());
		}
		return retData;
	}

	public String getStatus()
	{
		return status;
	}

	public String getErrMessage()
	{
		return errMessage;
	}

	private IMessage getMessageServer()
	{
		return ObjectFactory.getInstance().getMessageServer();
	}

	private IClientManager getClientManager()
	{
		return ObjectFactory.getInstance().getClientManager();
	}

	private IMessageQueue getMessageQueue()
	{
		return ObjectFactory.getInstance().getQueue();
	}

	public boolean isDebug()
	{
		return isDebug;
	}

	public void setDebug(boolean isDebug)
	{
		this.isDebug = isDebug;
	}

}
