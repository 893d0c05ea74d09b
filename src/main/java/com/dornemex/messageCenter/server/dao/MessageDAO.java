/*
 * Stores and loads Message objects in two tables with the same columns, an active table and a
 * history table, chosen by the isActive flag through getTableName. MessageMapper turns rows back
 * into Message objects and parses the JSON body text into a map, while save and update write the
 * body as JSON, so the two formats must stay in step. The two list queries read only the active
 * table and filter on FDirector. The JdbcTemplate and the mapper are each created on first use and
 * then reused.
 */
package com.dornemex.messageCenter.server.dao;

import com.dornemex.messageCenter.IMessageDAO;
import com.dornemex.messageCenter.Message;
import com.dornemex.messageCenter.MessageException;
import com.dornemex.messageCenter.utils.GsonUtils;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.web.context.ContextLoader;

public class MessageDAO implements IMessageDAO {

    public static final Logger logger = Logger.getLogger(MessageDAO.class);

    private static final String ACTIVE_TABLE_NAME = "T_MCT_MessageActive";
    private static final String HISTORY_TABLE_NAME = "T_MCT_MessageHistory";

    /**
     * 对象映射
     */
    protected class MessageMapper implements RowMapper<Message> {

        @Override
        public Message mapRow(ResultSet rs, int rowNum) throws SQLException {

            Message m = new Message();
            m.setId(rs.getString("FID"));
            m.setEnterpriseId(rs.getString("FEnterpriseId"));
            m.setSubject(rs.getString("FSubject"));
            m.setDirector(rs.getInt("FDirector"));
            // 将文本映射为map对象
            @SuppressWarnings("unchecked")
            Map<String, String> body = (Map<String, String>) GsonUtils.fromJson(rs.getString("FBody"), HashMap.class);
            m.setBody(body);
            Timestamp lastUpdatetime = rs.getTimestamp("FLastUpdatetime");
            // A null FLastUpdatetime stays null; otherwise the same millisecond value is carried
            // into a java.sql.Date.
            m.setLastUpdatetime(lastUpdatetime == null ? null : new Date(lastUpdatetime.getTime()));
            m.setStatus(Message.SAVED);
            return m;
        }
    }

    private JdbcTemplate jdbcTemplate = null;

    /**
     * On the first call the bean "jdbcTemplate" is taken from the current web application context,
     * and later calls reuse the cached instance.
     */
    private JdbcTemplate getJdbcTemplate() {
        if (this.jdbcTemplate == null) {
            this.jdbcTemplate = ContextLoader.getCurrentWebApplicationContext().getBean("jdbcTemplate",
                    JdbcTemplate.class);
        }
        return jdbcTemplate;
    }

    private MessageMapper messageMapper;

    private MessageMapper getMapper() {

        if (this.messageMapper == null) {
            this.messageMapper = new MessageMapper();
        }
        return this.messageMapper;
    }

    private String getTableName(boolean isActive) {
        return isActive ? ACTIVE_TABLE_NAME : HISTORY_TABLE_NAME;
    }

    @Override
    public List<Message> getUnPushedMessage(String enterpriseId) throws MessageException {
        String sql = "select FID,FEnterpriseId,FSubject,FBody,FLastUpdatetime,FDirector " + " from " + ACTIVE_TABLE_NAME
                + " where FEnterpriseId = ? and FDirector = ? ";
        // FDirector is compared with the Message.SAVED constant here, and with Message.RECEIVED in
        // getUnProcessedMessage.
        Object[] values = new Object[] { enterpriseId, Message.SAVED };
        return getJdbcTemplate().query(sql, values, getMapper());
    }

    @Override
    public List<Message> getUnProcessedMessage() throws MessageException {
        String sql = "select FID,FEnterpriseId,FSubject,FBody,FLastUpdatetime,FDirector " + " from " + ACTIVE_TABLE_NAME + " where FDirector = ? ";
        Object[] values = new Object[] { Message.RECEIVED };
        return getJdbcTemplate().query(sql, values, getMapper());
    }

    @Override
    public void save(boolean isActive, Message message) throws MessageException {

        String sql = "insert into " + getTableName(isActive) + " (FID,FEnterpriseId,FSubject,FBody,FLastUpdatetime,FDirector) "
                + " values (?,?,?,?,?,?)";
        String body = GsonUtils.toJson(message.getBody());

        // The SQL type array lines up position by position with the values, so the last-update
        // time is bound as TIMESTAMP and the director as INTEGER.
        getJdbcTemplate().update(sql,
                new Object[] { message.getId(), message.getEnterpriseId(), message.getSubject(), body, message.getLastUpdatetime(),
                        message.getDirector() },
                new int[] { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.INTEGER });
    }

    @Override
    public void update(boolean isActive, Message message) throws MessageException {
        String sql = "update " + getTableName(isActive) + " SET FEnterpriseId = ?,FSubject = ?,FBody = ?,"
                + "FLastUpdatetime = ?,FDirector = ? " + "WHERE FID = ?";

        String body = GsonUtils.toJson(message.getBody());

        // Parameters follow the SET order, with the id last for the WHERE clause; an id that
        // matches no row changes nothing, and the returned row count is not checked.
        getJdbcTemplate().update(sql,
                new Object[] { message.getEnterpriseId(), message.getSubject(), body, message.getLastUpdatetime(), message.getDirector(),
                        message.getId() },
                new int[] { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.INTEGER, Types.VARCHAR });

    }

    @Override
    public void delete(boolean isActive, String id) throws MessageException {
        String sql = "delete from " + getTableName(isActive) + " WHERE FID = ?";
        // The affected-row count is ignored, so deleting an id that is not in the table does
        // nothing and reports nothing.
        getJdbcTemplate().update(sql, new Object[] { id }, new int[] { Types.VARCHAR });
    }

    @Override
    public Message getValue(boolean isActive, String id) throws MessageException {
        String sql = "select FID,FEnterpriseId,FSubject,FBody,FLastUpdatetime,FDirector " + " from " + getTableName(isActive)
                + " where FID = ? ";
        Message message = null;
        try {
            // queryForObject throws a DataRetrievalFailureException subtype when the id matches no
            // row or more than one row; that case is logged and null is returned.
            message = getJdbcTemplate().queryForObject(sql, new Object[] { id }, new int[] { Types.VARCHAR }, getMapper());
        } catch (DataRetrievalFailureException e) {

            logger.error("id: " + id + ",error : " + e.getMessage(), e);
            return message;
        }
        return message;
    }

}
