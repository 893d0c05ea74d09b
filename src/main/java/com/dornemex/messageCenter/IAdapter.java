package com.dornemex.messageCenter;

/**
 * 消息存储并异步推送，处理两个问题：<br>
 * 1、系统出现故障导致消息没有推送成功的消息；程序启动时，检查这部分消息，自动推送给客户端；<br>
 * 2、在推送过程中系统故障、网络故障以及客户端故障所引起的消息丢失。
 * 
 * 
 */
public interface IAdapter {
	/**
	 * 打开连接，保证在请求时已经处理正常可以使用的状态
	 * */
	public void start(IMessage callbackClass) throws MessageException;

	/**
	 * 推送消息给订阅服务器(pullet)
	 * */
	public void pushMessage(Message message) throws MessageException;

	/**
	 * 适配器特殊处理，例如发现机ID需要加斜杠等
	 * */
	public String processSubject(String subject) throws MessageException;

	/**
	 * 应用取得message对象，由适配器封装获得数据
	 * */
	public void receive(Message message) throws MessageException;

	/**
	 * 异步执行协同立即返回数据，由适配器封装获得数据
	 * */
	public Message getMessage(Message message) throws MessageException;
}
