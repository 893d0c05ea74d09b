package com.dornemex.messageCenter.common;

import com.dornemex.messageCenter.IMessageDAO;
import com.dornemex.messageCenter.IMessagePool;
import com.dornemex.messageCenter.Message;
import com.dornemex.messageCenter.MessageException;

import java.sql.Date;
import java.util.List;

import org.springframework.dao.DuplicateKeyException;

public class MessagePool implements IMessagePool {
	private IMessageDAO getDao() {
		return ObjectFactory.getInstance().getMessageDAO();
	}

	/**
	 * The update time is stamped before the row is inserted into the active pool. An id that is
	 * in the pool or in history already throws DuplicateKeyException.
	 */
	public void saveMessage(Message message) throws MessageException {
		// 已移入历史表的消息同样是重复的消息
		if (getDao().getValue(false, message.getId()) != null) {
			throw new DuplicateKeyException("消息" + message.getId() + "已处理");
		}
		message.setLastUpdatetime(new Date(System.currentTimeMillis()));
		getDao().save(true, message);
	}
	
	public void saveMessage2Old(Message message) throws MessageException {
		message.setLastUpdatetime(new Date(System.currentTimeMillis()));
		getDao().save(false, message);
	}

	/**
	 * An id missing from the pool is ignored. Otherwise the row is written to history with the
	 * move time and then removed from the pool.
	 */
	public void moveMessage2Old(String messageID) throws MessageException {
		Message message = getDao().getValue(true, messageID);
		if (message != null) {
			message.setLastUpdatetime(new Date(System.currentTimeMillis()));
			getDao().save(false, message);
			getDao().delete(true, messageID);
		}
	}
	
	public List<Message> getUnPushedMessage(String enterpriseId) throws MessageException {
		return getDao().getUnPushedMessage(enterpriseId);
	}
	
	public List<Message> getUnProcessedMessage() throws MessageException {
		return getDao().getUnProcessedMessage();
	}
}
