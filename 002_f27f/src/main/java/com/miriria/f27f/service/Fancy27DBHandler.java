/*
 * Writes and reads fancy markets through stored procedures on the write JdbcTemplate. save and
 * findMarketId work as a pair, because the create call gives back only a row count and the stored
 * id must be read back by event, parent market and section. Every method except findMarketId and
 * findMatchOddsMarketInfos logs any exception and returns 0, an empty list or nothing, so callers
 * keep running after a database error.
 */
package com.miriria.f27f.service;

import com.miriria.f27f.model.BfMarketInfo;
import com.miriria.f27f.model.Fancy27Market;
import com.miriria.f27f.util.CommonUtils;
import com.miriria.f27f.util.MarketHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class Fancy27DBHandler
{

	private static final Logger logger = Logger.getLogger(Fancy27Market.class.getName());

	@Autowired
	@Qualifier("jdbcWrite")
	private JdbcTemplate db;

	/**
	 * Returns the affected-row count, or 0 when the call throws. Arguments bind by position, so
	 * their order must match the procedure's parameters. The in-play flag becomes a boolean (1
	 * gives true, anything else false), and the epoch-millisecond start time becomes a Date.
	 */
	public int save(Fancy27Market market)
	{
		try {
			return db.update("CALL up_F27FCreateMarket(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
					market.getBfEventId(),
					market.getBfMarketId(),
					market.getNation(),
					market.getSectionId(),
					market.getNation(),
					MarketHelper.getBfMkStatus(market.getStatus(), market.getmStatus()),
					market.getStatus(),
					market.getmStatus(),
					market.getMinBet(),
					market.getMaxBet(),
					market.getGameType(),
					market.getRemark(),
					market.getInPlay() == 1,
					new Date(market.getBfMarketStartTime()),
					MarketHelper.getRule(market.getGameType()),
					market.getBack1(),
					market.getBackSize1(),
					market.getLay1(),
					market.getLaySize1(),
					MarketHelper.isRunnerActive(market),
					market.getBack1(),
					market.getLay1());
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in saving Fancy27Market: " + market, e);
			return 0;
		}
	}

	/**
	 * Not guarded: Spring's queryForObject throws when the call yields no row or several, and that
	 * exception reaches the caller.
	 */
	public long findMarketId(long eventId, long bfMarketId, long sectionId)
	{
		return db.queryForObject("CALL up_F27FFindMarketId(?, ?, ?)",
				new Object[]{eventId, bfMarketId, sectionId}, Long.class);
	}

	/**
	 * Errors propagate, which lets the caller keep its previous list.
	 */
	public List<BfMarketInfo> findMatchOddsMarketInfos()
	{
		return db.query("CALL up_F27FListOpenMatchOdds()", (rs, i) -> {
			return new BfMarketInfo(rs);
		});
	}

	public List<Long> listOpenF27FMarket()
	{
		try {
			return db.queryForList("CALL up_F27FListOpenFancyMarket()", Long.class);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in listOpenF27FMarket", e);
			return Collections.emptyList();
		}
	}

	public void closeFancyMarket(long fancyMarketId)
	{
		try {
			db.update("CALL up_F27FCloseFancyMarket(?)", fancyMarketId);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in closeFancyMarket fancy marketId=" + fancyMarketId, e);
		}
	}

	/**
	 * Takes only the first matching row; with no match a warning is logged and nothing is written.
	 */
	public void updateFancyResult(String marketId, Long sectionId, String result)
	{
		try {
			List<F27FMarketId> fancyMarketIds = db.query("CALL up_F27FFindMarketIdByRefMarketIdAndSectionId(?,?)",
					new Object[]{CommonUtils.getMarketId(marketId), sectionId},
					(rs, i) -> {
						return new F27FMarketId(rs);
					});
			if (fancyMarketIds == null || fancyMarketIds.isEmpty()) {
				logger.log(Level.WARNING, "Not managed 27 Fancy market, bfMarketId={0}, sectionId={1}, result={2}",
						new Object[]{marketId, sectionId, result});
				return;
			}
			F27FMarketId id = fancyMarketIds.get(0);
			db.update("CALL up_F27FUpdateFancyResult(?,?,?,?,?)",
					id.marketId, CommonUtils.getMarketId(marketId), id.eventId, sectionId, result);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in update fancy result marketId="
					+ marketId + ", sectionId=" + sectionId + ", result=" + result, e);
		}
	}

	private class F27FMarketId
	{

		private long eventId;
		private long marketId;

		public F27FMarketId(long eventId, long marketId)
		{
			this.eventId = eventId;
			this.marketId = marketId;
		}

		public F27FMarketId(ResultSet rs) throws SQLException
		{
			this(rs.getLong("event_id"), rs.getLong("market_id"));
		}
	}
}
