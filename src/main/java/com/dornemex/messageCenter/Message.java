/*
 * Carries one message through the center: an id, an enterprise id, a subject, a string-to-string
 * body and two int flags, status and director, that other classes compare with the constants
 * declared here. It converts to and from pushlet data events, with either the bare or the
 * enterprise-prefixed subject, putting the ids into MESSAGEID and ENTERPRISEID fields.
 */
package com.dornemex.messageCenter;

import java.io.Serializable;
import java.sql.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import nl.justobjects.pushlet.core.Event;
import nl.justobjects.pushlet.core.Protocol;

/**
 * 消息主体，所有的消息都是通过message传递
 * 
 * 
 */
public class Message implements Protocol, Serializable {
	private static final long serialVersionUID = 8789832328072109038L;

	/** 消息准备发送 */
	public static final int ADDNEW = 0;
	/** 消息已保存 */
	public static final int SAVED = 10;
	/** 消息已发送适配器操作 */
	public static final int SENDED = 90;

	/** 接收到消息 */
	public static final int RECEIVED = 0;
	/** 消息已经异步执行完(receive) */
	public static final int PUBLISHED = 10;

	/** 消息的产生的发现机ID */
	public static final String SOURCEID = "SOURCEID";

	/** 消息id */
	private String id = null;
	/** 消息所属发现机 */
	private String enterpriseId = null;

	/** 消息主题 */
	private String subject = null;

	/** 消息体 */
	private Map<String, String> body = new HashMap<String, String>(10);

	/** 消息更新状态指示 */
	private int director = 0;

	/** 更新时间 */
	private Date lastUpdatetime = null;

	/**
	 * Every new message gets a random UUID id; fromEvent overwrites it with the event's MESSAGEID.
	 */
	public Message() {
		id = UUID.randomUUID().toString();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getEnterpriseId() {
		return enterpriseId;
	}

	public void setEnterpriseId(String enterpriseId) {
		this.enterpriseId = enterpriseId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public Map<String, String> getBody() {
		return body;
	}

	public void setBody(Map<String, String> body) {
		this.body = body;
	}

	/** 设置消息内容的字段信息 */
	public void setField(String name, String value) {
		body.put(name, value);
	}

	/** 取指定字段的值 */
	public String getField(String name) {
		return body.get(name);
	}

	/** 消息状态值 */
	private int status = 0;

	/**
	 * Starts at 0, equal to ADDNEW; MessageServer and MessageQueue store a message only while
	 * status is still ADDNEW.
	 */
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/** 消息用途 */
	public int getDirector() {
		return director;
	}

	/**
	 * MessageServer sets this to SAVED and MessageQueue to RECEIVED before storing, which marks
	 * outgoing versus incoming messages.
	 */
	public void setDirector(int director) {
		this.director = director;
	}

	public Date getLastUpdatetime() {
		return lastUpdatetime;
	}

	public void setLastUpdatetime(Date lastUpdatetime) {
		this.lastUpdatetime = lastUpdatetime;
	}

	/**
	 * 事件的主题为拼装上企业id的形式<br>
	 * 比如：/A630A03D-6C87-41f0-90E0-87332A552C9D/cwgl/ap/paymentApply<br>
	 * 其中：A630A03D-6C87-41f0-90E0-87332A552C9D
	 * 为企业id，/cwgl/ap/paymentApply为业务服务订阅的主题<br>
	 * 主题已带企业id前缀时不再重复拼装。
	 * */
	public String getEventSubject() {
		String eId = this.getEnterpriseId();
		String s = this.getSubject();
		// Prefixing is skipped when enterpriseId is null or the subject already starts with "/"
		// plus it: with enterpriseId E1, subject /cwgl/ap becomes /E1/cwgl/ap, while /E1/cwgl/ap
		// stays as is.
		if (eId != null && !s.startsWith("/" + eId)) {
			s = "/" + eId + s;
		}
		return s;

	}

	/**
	 * 将消息对象转换为pushlet推送消息，主题不拼装企业id<br>
	 * */
	public Event toServerEvent() {
		// Differs from toEvent only in using the bare subject instead of getEventSubject.
		Event event = Event.createDataEvent(this.getSubject(), this.getBody());
		event.setField("MESSAGEID", this.getId());
		event.setField("ENTERPRISEID", this.getEnterpriseId());
		return event;
	}
	
	/**
	 * 将消息对象转换为pushlet推送消息，主题拼装上企业id<br>
	 * */
	public Event toEvent() {
		Event event = Event.createDataEvent(this.getEventSubject(), this.getBody());
		event.setField("MESSAGEID", this.getId());
		event.setField("ENTERPRISEID", this.getEnterpriseId());

		return event;
	}

	/** 将pushlet事件对象转换为消息队列的消息对象 */
	public static Message fromEvent(Event event) {
		Message m = new Message();
		m.setId(event.getField("MESSAGEID"));
		String enterpriseId = event.getField("ENTERPRISEID");
		m.setEnterpriseId(enterpriseId);
		
		// The subject is read from the p_subject field, and the event's attribute map, as returned
		// by getAttrs, becomes the body.
		String s = event.getField("p_subject");
		m.setSubject(s);
		m.setBody(event.getAttrs());
		return m;
	}

}
