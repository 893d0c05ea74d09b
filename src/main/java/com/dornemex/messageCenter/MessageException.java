/*
 * Message-center exception built on PushletException, with optional numeric codes such as
 * SECRETKEYERR and EXPIRED.
 */
package com.dornemex.messageCenter;

import nl.justobjects.pushlet.util.PushletException;

/**
 * 消息处理异常
 * 
 * 
 */
public class MessageException extends PushletException {
	private static final long serialVersionUID = 6142901182486346761L;
	
	/**
	 * 合法性验证的错误码 密钥不一致
	 * */
	public static final int SECRETKEYERR = 410;
	
	/**
	 * 合法性验证的错误码 失效
	 * */
	public static final int EXPIRED = 411;

	/**
	 * 构建一个异常
	 */
	public MessageException(String aMessage, Throwable t) {
		// The cause is appended to the text through its toString, so a null cause throws
		// NullPointerException here.
		super(aMessage + "\n embedded exception=" + t.toString());
	}

	/**
	 * 构建一个异常
	 */
	public MessageException(Throwable t) {
		this("MessageException: ", t);
	}

	/**
	 * 构建一个异常
	 */
	public MessageException(String aMessage) {
		super(aMessage);
	}
	
	/**
	 * 一个异常
	 * @param errCode 错误码
	 * @param aMessage 消息提示
	 * */
	public MessageException(int errCode, String aMessage) {
		// MessageQueue.execute uses EXPIRED when no worker is registered for a subject.
		super(errCode, aMessage);
	}
}
