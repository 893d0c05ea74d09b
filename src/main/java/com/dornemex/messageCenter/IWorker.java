package com.dornemex.messageCenter;

/**
 * 消息处理器, 异步处理完的返回
 * 
 * 
 */
public interface IWorker {
	/**
	 * 处理某个主题的消息
	 * @param message 消息
	 * @return 消息处理结果
	 * */
	public Message process(Message message) throws MessageException;
}
