/*
 * Data-access source for the same client settings; unlike IClientManager, workers come as a
 * subject-to-class-name map, which ClientManager turns into worker instances, and no method
 * declares MessageException.
 */
package com.dornemex.messageCenter;

import java.util.Map;

public interface IClientManagerDAO {
	/**
	 * 查询指定发现机的密钥key，如果没有查询到返回<b>null</b>
	 * @param clientid 发现机得ID
	 * */
	public String getSecretKey(String clientid);

	/**
	 * 取得服务器上该应用的发现机ID
	 * */
	public String getClientId();
	
	/**
	 * 取得消息服务器的订阅消息的地址
	 * */
	public String getServerUrl();
	
	/**
	 * 获得主题与处理器关联
	 * */
	public Map<String, String> getWorkerSetting();
	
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
