/*
 * Persists an EndpointLog by calling a stored procedure through the JdbcTemplate bean qualified
 * "jdbcWrite".
 */
package com.miriria.f27f.endpointlog.service;

import com.miriria.f27f.endpointlog.model.EndpointLog;

import java.time.ZoneId;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class EndpointLogService {

	@Autowired
	@Qualifier("jdbcWrite")
	private JdbcTemplate db;

	/**
	 * Times are read in the JVM default zone and sent as epoch milliseconds. The six values bind
	 * to the placeholders in the order shown, and a null time throws before the call.
	 */
	public void saveEndpointLog(EndpointLog log) {
		long startTimeInUTC = log.getStartTime().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		long endTimeInUTC = log.getEndTime().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		db.update("CALL up_F27FInsertEndpointLog(?, ?, ?, ?, ?, ?)", log.getName(), log.getIpAddress(),
				log.getRequest(), log.getResponse(), startTimeInUTC, endTimeInUTC);
	}

}
