package com.dornemex.messageCenter.common;

import com.dornemex.messageCenter.IMessageDAO;
import com.dornemex.messageCenter.IMessagePool;
import com.dornemex.messageCenter.Message;
import com.dornemex.messageCenter.MessageException;

import java.sql.Date;
import java.util.List;

public class MessagePool implements IMessagePool {
	private IMessageDAO getDao() {
		return ObjectFactory.getInstance().getMessageDAO();
	}

	/**
	 * The update time is stamped before the row is inserted into the active pool.
	 */
	public void saveMessage(Message message) throws MessageException {
		message.setLastUpdatetime(new Date(System.currentTimeMillis()));
		getDao().save(true, message);
	}
	
	public void saveMessage2Old(Message message) throws MessageException {
		message.setLastUpdatetime(new Date(System.currentTimeMillis()));
		getDao().save(false, message);
	}

	/**
	 * An id missing from the pool is ignored. Otherwise the row is removed from the pool and
	 * written to history with the move time.
	 */
	public void moveMessage2Old(String messageID) throws MessageException {
		Message message = getDao().getValue(true, messageID);
		if (message != null) {
			getDao().delete(true, messageID);
			message.setLastUpdatetime(new Date(System.currentTimeMillis()));
			getDao().save(false, message);
		}
	}
	
	public List<Message> getUnPushedMessage(String enterpriseId) throws MessageException {
		return getDao().getUnPushedMessage(enterpriseId);
	}
	
	public List<Message> getUnProcessedMessage() throws MessageException {
		return getDao().getUnProcessedMessage();
	}
}
