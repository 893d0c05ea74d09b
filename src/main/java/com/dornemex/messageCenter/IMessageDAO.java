package com.dornemex.messageCenter;

import java.util.List;

/**
 * Messages live in two stores chosen by isnew: true is the active pool and false the history
 * table. MessagePool moves records from the first to the second.
 */
public interface IMessageDAO {
	/**
	 * 从已发送消息中取得未发现的消息
	 * */
	public List<Message> getUnPushedMessage(String enterpriseId) throws MessageException;
	
	/**
	 * 取得未处理的消息
	 * */
	public List<Message> getUnProcessedMessage() throws MessageException;
	
	/**
	 * 以新增方式保存消息
	 * @param isnew true:保存在库pool 中 false：保存在old中
	 * @param message 消息
	 * */
	public void save(boolean isnew, Message message) throws MessageException;
	
	/**
	 * 以update方式更新消息状态
	 * */
	public void update(boolean isnew, Message message) throws MessageException;
	
	/**
	 * 删除已处理完的消息
	 * @param isnew true:保存在库pool 中 false：保存在old中
	 * @param messageid 消息id
	 * */
	public void delete(boolean isnew, String messageid) throws MessageException;
	
	/**
	 * 按ID查询记录，没有查询到返回null
	 * @param isnew true:保存在库pool 中 false：保存在old中
	 * @param messageid 消息id
	 * */
	public Message getValue(boolean isnew, String messageid) throws MessageException;
}
