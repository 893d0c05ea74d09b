/*
 * Dispatches incoming messages to the worker registered for their subject. receive stores a new
 * message in the pool, queues it, drains the queue through MessageProcessor and then hands it to
 * the adapter; execute stores it and runs its worker at once, returning the worker's reply. setup
 * must run first, because it loads the subject-to-worker map and creates the processor, then
 * requeues messages the pool still reports as unprocessed. A message whose worker succeeds is
 * moved to history in the pool.
 */
package com.dornemex.messageCenter.common;

import com.dornemex.messageCenter.IAdapter;
import com.dornemex.messageCenter.IClientManager;
import com.dornemex.messageCenter.IMessagePool;
import com.dornemex.messageCenter.IMessageQueue;
import com.dornemex.messageCenter.IWorker;
import com.dornemex.messageCenter.Message;
import com.dornemex.messageCenter.MessageException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.springframework.dao.DuplicateKeyException;

/**
 * 接收的消息先进入队列再由处理器处理； 直接执行则调用处理器同步处理并返回结果；
 * 
 * 
 */
public class MessageQueue implements IMessageQueue {
	private static Logger logger = Logger.getLogger(MessageQueue.class);
	/** 接收到消息队列，所有的消息都需要先进入队列后处理 */
	private LinkedBlockingQueue<Message> queue = new LinkedBlockingQueue<Message>();
	/** 处理线程 */
	private MessageProcessor processor = null;
	/** 主题对应的处理器 */
	private Map<String, IWorker> workers = null;

	/** 存档 */
	private IMessagePool getMessagePool() {
		return ObjectFactory.getInstance().getMessagePool();
	}

	/** 客户机管理器 */
	private IClientManager getClientManager() {
		return ObjectFactory.getInstance().getClientManager();
	}

	private IAdapter getMessageAdapter() {
		return ObjectFactory.getInstance().getAdapter();
	}

	private String status = "未开始";

	public String getStatus() {
		return status;
	}

	/** 消息收到后执行 */
	public void receive(Message message) throws MessageException {
		// A message already in pool or history, or whose status is not ADDNEW, is silently
		// dropped, and the adapter is only told after the queue has been drained.
		boolean saved = this.saveMessage(message);
		if (saved) {
			queue.add(message);
			working();
			getMessageAdapter().receive(message);
		}
	}

	/** 直接执行完毕 */
	public Message execute(Message message) throws MessageException {
		this.saveMessage(message);

		// Keys come from ClientManager.getWorkers, already passed through the adapter's
		// processSubject, while the lookup uses the raw subject.
		IWorker worker = workers.get(message.getSubject());
		if (worker == null) {
			String errMsg = "主题[" + message.getSubject() + "]没有找到处理器";
			MessageException t = new MessageException(MessageException.EXPIRED,
					errMsg);
			logger.error(message, t);
			throw t;
		}
		Message retMsg = worker.process(message);
		// 处理完的请求移入历史，重启时不再重复处理
		getMessagePool().moveMessage2Old(message.getId());

		// 返回消息的主题、企业id与请求消息保持一致
		retMsg.setSubject(message.getSubject());
		retMsg.setEnterpriseId(message.getEnterpriseId());

		return retMsg;
	}

	/* 消息存档，重复的消息返回false */
	private boolean saveMessage(Message message) throws MessageException {
		// Duplicates are recognized whether DuplicateKeyException is thrown directly or wrapped as
		// the cause; any other failure is rethrown as MessageException.
		boolean ret = false;
		if (message.getStatus() == Message.ADDNEW) {
			message.setDirector(Message.RECEIVED);
			try {
				getMessagePool().saveMessage(message);
				ret = true;
			} catch (Exception e) {
				if (e instanceof DuplicateKeyException
						|| e.getCause() instanceof DuplicateKeyException) {
					ret = false;
				} else {
					throw new MessageException(e);
				}
			}
		}
		return ret;
	}

	/** 系统启动启动加载未处理完的消息，如果有先处理掉 */
	public void setup() throws MessageException {
		workers = getClientManager().getWorkers();
		processor = new MessageProcessor();
		status = "完成初始化";

		this.processUnMessages();
	}

	/** 系统启动时，将未处理的消息投递进消息队列，并进行开始处理 */
	protected void processUnMessages() throws MessageException {
		List<Message> messageList = getMessagePool().getUnProcessedMessage();
		if (messageList != null && messageList.size() > 0) {
			queue.addAll(messageList);
			working();
		}
	}

	protected void working() throws MessageException {
		processor.start();
	}

	/**
	 * 消息处理器，在调用线程中依次处理队列中的消息
	 * */
	private class MessageProcessor implements Runnable {
		private Thread workerthread = new Thread(this);
		private boolean working = false;

		public void start() {
			synchronized (mutex) {
				if (!working) {
					working = true;
					// run executes in the calling thread while the mutex is held, so a concurrent
					// caller of working waits until the queue is empty; working is true only
					// during that drain.
					workerthread.run();
				}
			}
		}

		public void run() {
			status = "异步消息处理器启动";

			int messagecount = 0;

			Message message = null;
			IWorker worker = null;
			while ((message = queue.poll()) != null) {
				worker = workers.get(message.getSubject());
				if (worker != null) {
					try {
						worker.process(message);
						getMessagePool().moveMessage2Old(message.getId());
					} catch (Exception e) {
						logger.error(
								"消息 " + message.getSubject() + " 处理出错", e);
					}
				} else {
					// A message with no worker, or whose worker fails, is counted and taken off
					// the queue but not moved to history.
					logger.error("没有找到主题" + message.getSubject() + "对应的处理器");
				}
				messagecount++;
			}

			status = "异步消息处理器结束，处理" + messagecount + "条消息。";
			working = false;
		}
	}

	/**
	 * 对象锁
	 * */
	private Object mutex = new Object();

}
