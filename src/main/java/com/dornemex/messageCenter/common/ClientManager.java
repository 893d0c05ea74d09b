/*
 * Implements IClientManager by forwarding each call to the IClientManagerDAO held by
 * ObjectFactory, except getWorkers, which builds worker objects from the DAO's
 * subject-to-class-name settings and keys them by the adapter's processed subject.
 */
package com.dornemex.messageCenter.common;

import com.dornemex.messageCenter.IAdapter;
import com.dornemex.messageCenter.IClientManager;
import com.dornemex.messageCenter.IClientManagerDAO;
import com.dornemex.messageCenter.IWorker;
import com.dornemex.messageCenter.MessageException;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ClientManager implements IClientManager {
	private static final Logger logger = Logger
			.getLogger(ClientManager.class);

	/**
	 * Looked up on every call, so the factory's current DAO is used and nothing is cached here.
	 */
	private IClientManagerDAO getClientDAO() {
		return ObjectFactory.getInstance().getClientDAO();
	}

	private IAdapter getAdapter() {
		return ObjectFactory.getInstance().getAdapter();
	}

	public String getSecretKey(String clientid) throws MessageException {
		return getClientDAO().getSecretKey(clientid);
	}

	public String getClientId() throws MessageException {
		return getClientDAO().getClientId();
	}

	public String getServerUrl() throws MessageException {
		return getClientDAO().getServerUrl();
	}

	public Map<String, IWorker> getWorkers() throws MessageException {
		Map<String, String> workerSetting = getClientDAO().getWorkerSetting();
		Map<String, IWorker> workers = new HashMap<String, IWorker>(
				workerSetting.size());
		String className = null;
		IWorker worker = null;

		// A setting whose class cannot be loaded or instantiated with its no-argument constructor,
		// or whose subject the adapter rejects, is logged and left out, so the map can be smaller
		// than the settings.
		for (String key : workerSetting.keySet()) {
			className = workerSetting.get(key);
			try {
				worker = (IWorker) Class.forName(className).newInstance();
				key = getAdapter().processSubject(key);
				workers.put(key, worker);
			} catch (Exception e) {
				logger.error("实例化worker(" + className + ")失败", e);
			}
		}

		return workers;
	}

	@Override
	public boolean isProxy() {
		return getClientDAO().isProxy();
	}

	@Override
	public String getProxyHost() {
		return getClientDAO().getProxyHost();
	}

	@Override
	public String getProxyPort() {
		return getClientDAO().getProxyPort();
	}
}
