package com.dornemex.messageCenter.common;

import com.dornemex.messageCenter.IAdapter;
import com.dornemex.messageCenter.IClientManager;
import com.dornemex.messageCenter.IClientManagerDAO;
import com.dornemex.messageCenter.IMessage;
import com.dornemex.messageCenter.IMessageDAO;
import com.dornemex.messageCenter.IMessagePool;
import com.dornemex.messageCenter.IMessageQueue;

import java.util.concurrent.locks.ReentrantLock;

import nl.justobjects.pushlet.core.Config;
import nl.justobjects.pushlet.core.ConfigDefs;
import nl.justobjects.pushlet.util.PushletException;

/**
 * A single process-wide holder of all messaging components. Only subclasses or the same package
 * can replace them.
 */
public class ObjectFactory implements ConfigDefs {
	private ObjectFactory() {
	}

	/** 实例 */
	private static volatile ObjectFactory instance = null;

	/** 锁 */
	private static ReentrantLock lock = new ReentrantLock();

	/** 存档 */
	private IMessagePool pool = null;

	protected void setMessagePool(IMessagePool pool) {
		this.pool = pool;
	}

	/** 消息分发 */
	private IMessage messageServer = null;

	/** 客户机管理器 */
	private IClientManager clientManager;

	/** 适配器，为接入异步执行的外部系统提供支持 */
	private IAdapter adapter;

	/** 消息队列，负责异步消息的分发 */
	private IMessageQueue queue;
	/** 消息数据访问 */
	private IMessageDAO messageDAO;

	/** 客户机访问器 */
	private IClientManagerDAO clientDAO;

	protected void setMessageServer(IMessage messageServer) {
		this.messageServer = messageServer;
	}

	protected void setClientManager(IClientManager clientManager) {
		this.clientManager = clientManager;
	}

	protected void setAdapter(IAdapter adapter) {
		this.adapter = adapter;
	}

	protected void setMessageQueue(IMessageQueue queue) {
		this.queue = queue;
	}

	protected void setMessageDAO(IMessageDAO messageDAO) {
		this.messageDAO = messageDAO;
	}

	protected void setClientDAO(IClientManagerDAO clientDAO) {
		this.clientDAO = clientDAO;
	}

	/**
	 * On first use, the factory is created and filled under the lock, and only then published as
	 * instance.
	 */
	public static ObjectFactory getInstance() {
		if (instance == null) {
			try {
				lock.lock();
				if (instance == null) {
					ObjectFactory factory = new ObjectFactory();
					
					IAdapter adapter = null;
					IMessageDAO messageDAO = null;
					IClientManagerDAO clientDAO = null;
					
					try {
						// The adapter and both DAOs come from the config keys adapter.class,
						// messagedao.class and clientdao.class.
						adapter = (IAdapter) Config.createObject(
								"adapter.class", null);
						messageDAO = (IMessageDAO) Config.createObject(
								"messagedao.class", null);
						clientDAO = (IClientManagerDAO) Config.createObject(
								"clientdao.class", null);
					} catch (PushletException e) {
						throw new IllegalStateException(e);
					}
		
					factory.setAdapter(adapter);
					factory.setMessageDAO(messageDAO);
					factory.setClientDAO(clientDAO);

					// These objects look up their collaborators through getInstance on each call,
					// so creation order here does not matter. Their constructors must not call
					// getInstance, because instance is not yet set and the reentrant lock would let
					// it create another factory.
					factory.setMessagePool(new MessagePool());
					factory.setMessageServer(new MessageServer());
					factory.setMessageQueue(new MessageQueue());
					factory.setClientManager(new ClientManager());
					instance = factory;
				}
			} finally {
				lock.unlock();
			}
		}
		return instance;
	}

	/**
	 * Each getter returns whatever was set and may be null.
	 */
	public IMessagePool getMessagePool() {
		return pool;
	}

	public IMessage getMessageServer() {
		return messageServer;
	}

	public IClientManager getClientManager() {
		return clientManager;
	}

	public IAdapter getAdapter() {
		return adapter;
	}

	public IMessageQueue getQueue() {
		return queue;
	}

	public IMessageDAO getMessageDAO() {
		return messageDAO;
	}

	public IClientManagerDAO getClientDAO() {
		return clientDAO;
	}

}
