package com.dornemex.messageCenter;

/**
 * 消息处理队列，用来缓冲，缓解消息处理的同步阻塞；这里负责分发消息
 * 
 * 
 */
public interface IMessageQueue {
	/**
	 * 接收到消息
	 * 
	 * @param message 消息
	 */
	public void receive(Message message) throws MessageException;
	
	/**
	 * 开始处理消息
	 * */
	public void setup()throws MessageException;
	
	/**
	 * 消息处理器状态
	 * */
	public String getStatus();
	
	/**
	 * 直接执行完毕
	 * 
	 * @param message 消息
	 */
	public Message execute(Message message) throws MessageException;
}
