/*
 * Reads client configuration from one key/value table, where each row is picked by its FDataType
 * group (secret keys, worker mappings or general settings) and its FKey. The single-value getters
 * all go through getValue, while getWorkerSetting reads a whole group into a map. The JdbcTemplate
 * is fetched lazily from the current Spring web application context, so that context must be
 * running before any getter is first called.
 */
package com.dornemex.messageCenter.server.dao;

import com.dornemex.messageCenter.IClientManagerDAO;

import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.web.context.ContextLoader;

public class ClientManagerDAO implements IClientManagerDAO {

    private static final String TABLE_NAME = "T_MCT_ClientSetting";

    private static final String DATA_TYPE_SECRETKEY = "SECRETKEY";
    private static final String DATA_TYPE_WORKER = "WORKER";
    private static final String DATA_TYPE_SETTING = "SETTING";

    private JdbcTemplate jdbcTemplate = null;

    /**
     * The bean named "jdbcTemplate" is looked up on the first call and cached in the field for
     * later calls.
     */
    protected JdbcTemplate getJdbcTemplate() {
        if (this.jdbcTemplate == null) {
            this.jdbcTemplate = ContextLoader.getCurrentWebApplicationContext().getBean("jdbcTemplate",
                    JdbcTemplate.class);
        }
        return jdbcTemplate;
    }

    @Override
    public String getSecretKey(String clientId) {
        return getValue(DATA_TYPE_SECRETKEY, clientId);
    }

    /**
     * 查询一项设置的值，没有查询到返回null
     */
    private String getValue(String dataType, String key) {
        String sql = "select FValue from " + TABLE_NAME + " where FDataType = ? and FKey = ? ";
        List<String> values = getJdbcTemplate().queryForList(sql, String.class, dataType, key);
        // If several rows share the type and key, the first row the database returns wins; no row
        // gives null.
        return values.isEmpty() ? null : values.get(0);
    }

    @Override
    public String getClientId() {
        return getValue(DATA_TYPE_SETTING, "CLIENTID");
    }

    @Override
    public String getServerUrl() {
        return getValue(DATA_TYPE_SETTING, "SERVERURL");
    }

    @Override
    public boolean isProxy() {
        // parseBoolean is true only for "true" in any letter case, so a missing row (null) or any
        // other text means no proxy.
        return Boolean.parseBoolean(getValue(DATA_TYPE_SETTING, "PROXY"));
    }

    @Override
    public String getProxyHost() {
        return getValue(DATA_TYPE_SETTING, "PROXYHOST");
    }

    @Override
    public String getProxyPort() {
        return getValue(DATA_TYPE_SETTING, "PROXYPORT");
    }

    @Override
    public Map<String, String> getWorkerSetting() {
        String sql = "select FKey,FValue from " + TABLE_NAME + " where FDataType = ? ";
        SqlRowSet rs = getJdbcTemplate().queryForRowSet(sql, new Object[] { DATA_TYPE_WORKER }, new int[] { Types.VARCHAR });
        Map<String, String> workerMap = new HashMap<String, String>();
        String subject = null, workerClassName = null;
        while (rs.next()) {
            subject = rs.getString("FKey");
            workerClassName = rs.getString("FValue");
            // Keys are subjects and values are worker class names; a repeated subject keeps the
            // last row read, and no rows gives an empty map.
            workerMap.put(subject, workerClassName);
        }
        return workerMap;
    }

}
