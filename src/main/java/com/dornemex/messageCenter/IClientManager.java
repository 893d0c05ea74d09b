/*
 * Exposes per-client settings to the message center: secret keys, own client id, subscription
 * server URL, proxy settings, and a map from subject to worker. ClientManager implements it by
 * delegating to IClientManagerDAO.
 */
package com.dornemex.messageCenter;

import java.util.Map;

public interface IClientManager {
	/**
	 * 查询指定发现机的密钥key，如果没有查询到返回<b>null</b>
	 * @param clientid 发现机得ID
	 * */
	public String getSecretKey(String clientid) throws MessageException;

	/**
	 * 取得服务器上该应用的发现机ID
	 * */
	public String getClientId() throws MessageException;
	
	/**
	 * 取得消息服务器的订阅消息的地址
	 * */
	public String getServerUrl() throws MessageException;
	
	/**
	 * 获得主题与处理器关联
	 * */
	public Map<String, IWorker> getWorkers() throws MessageException;
	
	/**
	 * 是否使用代理服务器
	 * */
	public boolean isProxy();
	
	/**
	 * 代理服务器路径
	 * */
	public String getProxyHost();
	
	/**
	 * 代理服务器端口
	 * */
	public String getProxyPort();
}
