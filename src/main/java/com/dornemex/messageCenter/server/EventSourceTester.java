/*
 * Test event source that Pushlet polls every 15000 ms. Each poll builds a new Message with a fixed
 * client id, subject and one form field, and returns it as an event.
 */
package com.dornemex.messageCenter.server;

import com.dornemex.messageCenter.Message;

import nl.justobjects.pushlet.core.Event;
import nl.justobjects.pushlet.core.EventPullSource;

public class EventSourceTester
		extends EventPullSource
{

	@Override
	protected long getSleepTime()
	{
		return 15000L;
	}


	@Override
	protected Event pullEvent()
	{
		// 此方法 会周期性调用该方法，以检测 是否有数据
		// 仅为测试程序中使用
		Message message = new Message();

		// 客户端id
		message.setEnterpriseId("11444044");
		// 订阅主题
		message.setSubject("/client/mytest");
		// 表单数据
		message.setField("TEST", "DATA");

		return message.toEvent();
	}

}
