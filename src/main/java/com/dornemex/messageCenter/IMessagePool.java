package com.dornemex.messageCenter;

import java.util.List;

/**
 * 消息池，负责将要接收或发送的消息持久化，包括以下4种消息处理：<br>
 * 1、内部生成的消息，准备发送给其他订阅的发现机或者通知适配器获得数据；<br>
 * 2、订阅接收到的消息，消息需要交由外部系统处理，或者直接存储起来；<br>
 * 3、订阅接收到的消息，说明是订阅发现机用于通知适配器用来请求数据；<br>
 * 4、针对外部系统的消息，保存到历史记录表中。<br>
 * 
 * 
 */
public interface IMessagePool {
	/**
	 * 需要保存的消息,用于发送和接收
	 * */
	public void saveMessage(Message message) throws MessageException;

	/**
	 * 保存到历史记录表中的消息
	 * 
	 * @param message
	 * @throws MessageException
	 */
	public void saveMessage2Old(Message message) throws MessageException;

	/**
	 * 消息处理完，将消息移到历史表中
	 * @param messageid 消息id
	 * */
	public void moveMessage2Old(String messageid) throws MessageException;
	
	/**
	 * 从消息池中取得未推送消息
	 * */
	public List<Message> getUnPushedMessage(String enterpriseId) throws MessageException;
	
	/**
	 * 取得未处理完的消息清单
	 * 为了在系统停止或者吊线时，还有消息没有处理完的情况发生，系统启动后要将这部分消息重新处理，或者提交给发送队列
	 * */
	public List<Message> getUnProcessedMessage() throws MessageException;
}
