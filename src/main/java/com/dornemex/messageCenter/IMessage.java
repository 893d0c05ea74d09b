package com.dornemex.messageCenter;

/**
 * 消息推送接口，主要用于消息中心与外部系统交互
 * */
public interface IMessage {
	/**
	 * 开始
	 * */
	public void start() throws MessageException;
	
	/**
	 * 将消息推送给订阅发现机
	 * */
	public void pushMessage(Message message) throws MessageException;
	
	/**
	 * 同步请求数据
	 * */
	public Message getMessage(Message message) throws MessageException;
}
