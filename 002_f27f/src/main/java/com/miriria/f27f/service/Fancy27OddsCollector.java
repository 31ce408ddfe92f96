/*
 * Polls fancy odds for each known match-odds market, caches the latest copy of every fancy market,
 * and saves and broadcasts only the copies that changed. getAllMatchOddsMarkets reloads the shared
 * bfMatchOddsMarkets list every minute. Four pollers split that list by the (hasFancy, inplay)
 * pair, and each fetches through one of two thread pools. The poller's own thread then compares,
 * saves and broadcasts the results. A market missing from the list is stamped obsolete, evicted
 * from the cache after an hour, and then closed in the database because no cached entry holds its
 * id.
 */
package com.miriria.f27f.service;

import com.google.gson.GsonBuilder;
import com.miriria.f27f.cache.F27FMarketCache;
import com.miriria.f27f.exception.IntegrationException;
import com.miriria.f27f.model.BfMarketInfo;
import com.miriria.f27f.model.Fancy27Market;
import com.miriria.f27f.model.Fancy27MarketKey;
import com.miriria.f27f.model.Fancy27OddsContainer;
import com.miriria.f27f.model.Market;
import com.miriria.f27f.util.CommonUtils;
import com.miriria.f27f.util.HttpUtil;
import com.miriria.f27f.util.JsonConverterUtil;
import com.miriria.f27f.util.TimeCounter;
import com.miriria.server.service.InternalHTTPBroadcaster;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/odds")
public class Fancy27OddsCollector
{
	private final static Logger logger = Logger.getLogger(Fancy27OddsCollector.class.getName());

	/**
	 * Markets with fancy get their own pool, so fetches for markets without fancy cannot occupy
	 * its threads; each pool runs at most 16 fetches at once.
	 */
	private final ExecutorService collectHasFancyMarketExecutor = Executors.newFixedThreadPool(16);
	private final ExecutorService collectNonFancyMarketExecutor = Executors.newFixedThreadPool(16);

	@Value("${env.merito.f27f.address:}")
	private String address;

	@Value("${env.merito.f27f.key:}")
	private String key;

	@Autowired
	private Fancy27DBHandler dbHandler;

	@Autowired
	private InternalHTTPBroadcaster broadcaster;

	@Autowired
	private F27FMarketCache fancy27MarketCache;

	/**
	 * Replaced as a whole by getAllMatchOddsMarkets, never modified in place; pollers only read
	 * it. It stays empty until the first load.
	 */
	private List<BfMarketInfo> bfMatchOddsMarkets = new LinkedList<>();

	/**
	 * fixedDelay counts from the end of the previous run, so a slow round delays the next instead
	 * of overlapping it. In-play markets with fancy are polled every 400 ms, other markets with
	 * fancy every second, and markets without fancy every 10 s.
	 */
	@Scheduled(fixedDelay = 400, initialDelay = 10000)
	public void collectFancy27MarketHasFancyInPlay() {
		collectFancy27Market(true, true);
	}

	@Scheduled(fixedDelay = 1000, initialDelay = 10000)
	public void collectFancy27MarketHasFancyNonInPlay() {
		collectFancy27Market(true, false);
	}

	@Scheduled(fixedDelay = 10000, initialDelay = 10000)
	public void collectFancy27MarketNonFancyInPlay() {
		collectFancy27Market(false, true);
	}

	@Scheduled(fixedDelay = 10000, initialDelay = 10000)
	public void collectFancy27MarketNoFancyNonInPlay() {
		collectFancy27Market(false, false);
	}

	/**
	 * A cached fancy market whose parent market has left the match-odds list is stamped once with
	 * the current time and saved as CLOSE. The stamp is cleared again if the market later comes back
	 * changed.
	 */
	@Scheduled(fixedDelay = 30000, initialDelay = 10000)
	public void markMarketObsolete()
	{
		long obsoleteTimestamp = System.currentTimeMillis();
		for (Fancy27MarketKey key : fancy27MarketCache.asMap().keySet()) {
			Optional<BfMarketInfo> bfMarketInfo = bfMatchOddsMarkets.stream().filter(mk ->
				mk.getMarketId() == key.getBfMarketId() && mk.getEventId() == key.getBfEventId()
			).findAny();
			// An obsoleted time below 1 means not yet stamped, so each market is saved as CLOSE
			// once rather than on every 30-second run.
			if (!bfMarketInfo.isPresent() && fancy27MarketCache.get(key).getObsoletedTime() < 1) {
				Fancy27Market fm = fancy27MarketCache.get(key);
				fm.setObsoletedTime(obsoleteTimestamp);
				fm.setStatus("CLOSE");
				dbHandler.save(fm);
				logger.log(Level.INFO, "Mark obsoleted to fancy market {0}", fm);
			}
		}
	}

	public void collectFancy27Market(boolean hasFancy, boolean inplay)
	{
		List<BfMarketInfo> bfMarkets = filterBfMarketInfos(hasFancy, inplay);
		TimeCounter tc = new TimeCounter();
		if (bfMarkets == null || bfMarkets.isEmpty()) {
			return;
		}
		logger.log(Level.INFO, "Start collecting fancy market of {0} BFMarket hasFancy={1}, inplay={2}: {3}",
				new Object[]{bfMarkets.size(), hasFancy, inplay,
				bfMarkets.stream().map(mk -> mk.getMarketId()).collect(Collectors.toList())});

		tc.start("Get27FancyMarket");
		List<Fancy27Market> fancy27Markets = new LinkedList<>();

		List<CompletableFuture<List<Fancy27Market>>> futures = new ArrayList<>();
		for (BfMarketInfo bfMatchOddsMarket : bfMarkets) {
			// Every fetch is submitted before any is awaited, so the fetches run in parallel on
			// the pool chosen by hasFancy.
			CompletableFuture<List<Fancy27Market>> future = CompletableFuture.supplyAsync(
					() -> getFancyMarkets(bfMatchOddsMarket), hasFancy ? collectHasFancyMarketExecutor : collectNonFancyMarketExecutor);
			futures.add(future);
		}
		// Results are awaited in submission order. A task that failed, for example with the
		// IntegrationException from a non-timeout HTTP error, surfaces here from get. It is logged
		// and adds no markets, and the other results are kept.
		for (CompletableFuture<List<Fancy27Market>> future : futures) {
			try {
				fancy27Markets.addAll(future.get());
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error when getting data from future", e);
			}
		}
		tc.stop("Get27FancyMarket");

		tc.start("UpdateCache");
		Set<Fancy27MarketKey> availableKeys = new HashSet<>();
		List<Fancy27Market> updatedMarkets = new LinkedList<>();
		for (Fancy27Market fancy27Market : fancy27Markets) {
			Fancy27MarketKey key = fancy27Market.key();
			Fancy27Market cached = fancy27MarketCache.get(key);
			// A market is stored only if it is new or isChanged finds a difference; an unchanged
			// copy is dropped.
			if (cached == null || isChanged(cached, fancy27Market)) {
				if (cached != null) {
					// The new copy keeps the cached database id and clears the obsolete stamp. A
					// market that reappears is therefore no longer evicted by
					// cleanupObsoleteMarkets and can be stamped again.
					fancy27Market.setMarketId(cached.getMarketId());
					fancy27Market.setObsoletedTime(0);
				}
				fancy27MarketCache.put(key, fancy27Market);
				updatedMarkets.add(fancy27Market);
				logger.log(Level.INFO, "Fancy27Market {0} has been created/updated", fancy27Market);
			}
			availableKeys.add(key);
		}
		tc.stop("UpdateCache");

		// Save returns no id, so the id is read back before broadcasting. A failure of the lookup
		// or the broadcast is only logged and the round goes on with the next market; the cache
		// already holds the new state, so the change is not sent again unless the market changes
		// again.
		updatedMarkets.forEach(e -> {
			try {
				tc.start("UpdateDB");
				dbHandler.save(e);
				long marketId = dbHandler.findMarketId(e.getBfEventId(), e.getBfMarketId(), e.getSectionId());
				// This is the same instance just put in the cache, so the id read back is what
				// closeObsoletedMarket later compares with open database ids.
				e.setMarketId(marketId);
				tc.stop("UpdateDB");
				tc.start("Broadcast");
				broadcaster.broadcastJsonData("member-market",
						"/api/internal/change.json?type=fair-fancy&eventId="+e.getBfEventId(),
						new GsonBuilder().create().toJson(Collections.singletonList(new Market(e))), String.class);
				tc.stop("Broadcast");
			} catch (RuntimeException ex) {
				logger.log(Level.INFO, "Cannot save or broadcast change for market: " + e.toString()
						+ " of event: " + e.getBfEventId(), ex);
			}
		});
		logger.log(Level.INFO,
				"Collected fancy market of hasFancy={0}, inplay={1} {2} BFMarket got {3} fancy instances," +
				" changed {4} took: {5} ms. Details: {6}",
				new Object[]{hasFancy, inplay, bfMarkets.size(), fancy27Markets.size(),
				updatedMarkets.size(), tc.getTotalElapsedTime(), tc.getElapsedTime()});
	}

	/**
	 * !(a ^ b) is true only when a equals b. For example, hasFancy=true and inplay=false keeps
	 * only markets that have fancy and are not in play, so each market falls into exactly one of
	 * the four groups.
	 */
	private List<BfMarketInfo> filterBfMarketInfos(boolean hasFancy, boolean inplay)
	{
		List<BfMarketInfo> bfMarkets = new LinkedList<>();
		bfMatchOddsMarkets
				.stream()
				.filter(
						mk -> !(inplay ^ mk.isInplay()) && !(hasFancy ^ mk.isHasFancy())
				)
				.collect(Collectors.toCollection(() -> bfMarkets));
		return bfMarkets;
	}

	/**
	 * Returns true at the first of thirteen compared fields that differs; Objects.equals treats
	 * two nulls as equal. Other fields, such as event name or sport id, never trigger a save or
	 * broadcast on their own.
	 */
	private boolean isChanged(Fancy27Market cache, Fancy27Market newMarket)
	{
		if (!Objects.equals(cache.getLastUpdate(), newMarket.getLastUpdate())) {
			return true;
		}
		if (!Objects.equals(cache.getNation(), newMarket.getNation())) {
			return true;
		}
		if (!Objects.equals(cache.getmStatus(), newMarket.getmStatus())) {
			return true;
		}
		if (!Objects.equals(cache.getStatus(), newMarket.getStatus())) {
			return true;
		}
		if (!Objects.equals(cache.getLay1(), newMarket.getLay1())) {
			return true;
		}
		if (!Objects.equals(cache.getLaySize1(), newMarket.getLaySize1())) {
			return true;
		}
		if (!Objects.equals(cache.getBack1(), newMarket.getBack1())) {
			return true;
		}
		if (!Objects.equals(cache.getBackSize1(), newMarket.getBackSize1())) {
			return true;
		}
		if (!Objects.equals(cache.getGameType(), newMarket.getGameType())) {
			return true;
		}
		if (!Objects.equals(cache.getRemark(), newMarket.getRemark())) {
			return true;
		}
		if (!Objects.equals(cache.getMaxBet(), newMarket.getMaxBet())) {
			return true;
		}
		if (!Objects.equals(cache.getMinBet(), newMarket.getMinBet())) {
			return true;
		}
		if (cache.getInPlay() != newMarket.getInPlay()) {
			return true;
		}
		return false;
	}

	@Scheduled(fixedDelay = 60000, initialDelay = 1000)
	public void getAllMatchOddsMarkets() {
		try {
			// On failure the previous list stays in use. The first run, after 1 s, comes before
			// the pollers start at 10 s.
			this.bfMatchOddsMarkets = dbHandler.findMatchOddsMarketInfos();
			logger.log(Level.INFO, "There are {0} BFMarket to collect fancy market: "
					+ "(hasFancy=true, inplay=true)={1}, "
					+ "(hasFancy=true, inplay=fasle)={2}, "
					+ "(hasFancy=false, inplay=true)={3}, "
					+ "(hasFancy=false, inplay=false)={4}",
					new Object[]{
						this.bfMatchOddsMarkets.size(),
						filterBfMarketInfos(true, true).size(),
						filterBfMarketInfos(true, false).size(),
						filterBfMarketInfos(false, true).size(),
						filterBfMarketInfos(false, false).size(), });
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in getAllMatchOddsMarkets", e);
		}
	}

	public List<Fancy27Market> getFancyMarkets(BfMarketInfo marketInfo)
	{
		// The id is sent with a "1." prefix, so 123456 becomes "1.123456", while the stored
		// bfMarketId keeps the bare number.
		String fullMarketId = "1." + marketInfo.getMarketId();
		List<Fancy27Market> fancy27Markets = this.getFancyMarkets(fullMarketId);
		// When the first entry carries a non-null message, the whole response is treated as empty.
		if (fancy27Markets == null || fancy27Markets.isEmpty()
				|| fancy27Markets.iterator().next().getMessage() != null) {
			return Collections.emptyList();
		}
		/* Enrich the fancy markets with the Betfair market info */
		for (Fancy27Market fancy27Market : fancy27Markets) {
			fancy27Market.setBfMarketId(marketInfo.getMarketId());
			fancy27Market.setBfEventId(marketInfo.getEventId());
			fancy27Market.setBfEventName(marketInfo.getEventName());
			fancy27Market.setSportId(marketInfo.getSportId());
			fancy27Market.setBfMarketStartTime(marketInfo.getMarketStartTime());
		}
		return fancy27Markets;
	}

	/**
	 * Posts Marketid and key to the Fancyodds endpoint.
	 *
	 * @param marketId
	 * @return
	 */
	@RequestMapping
	public List<Fancy27Market> getFancyMarkets(@RequestParam("marketId") String marketId) throws IntegrationException
	{
		// Also served by this controller under /odds, with marketId as a request parameter.
		String fullUrl = getFullURL(marketId);

		Map<String, String> params = new HashMap<>();
		params.put("Marketid", marketId);
		params.put("key", key);

		try {
			// A socket timeout gives an empty list, so that market contributes nothing this round.
			// Any other failure, including a parse error, is rethrown as IntegrationException.
			String json = HttpUtil.sendPostRequestWithParam(params, fullUrl, 5000, 5000);
			return JsonConverterUtil.fromJson(json, Fancy27OddsContainer.class).getTable();
		} catch (SocketTimeoutException timeoutException) {
			logger.log(Level.SEVERE, "Timeout in getOdds url=" + fullUrl + ",Marketid=" + marketId +
					". Exception: " + timeoutException.getMessage());
			return Collections.emptyList();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in getOdds url=" + fullUrl + ",Marketid=" + marketId +
					". Exception: " + e.getMessage());
			throw new IntegrationException("Error in getOdds url=" + fullUrl, e);
		}
	}

	private String getFullURL(String marketId)
	{
		// Only the configured address goes into the URL, so every market posts to the same
		// endpoint and is told apart by the Marketid parameter.
		return "http://" + address
				+ "/userservices.asmx/Fancyodds";
	}

	@Scheduled(fixedDelay = 600000, initialDelay = 3600000)
	public void cleanupObsoleteMarkets()
	{
		// Keeps entries whose stamp is above 1 and more than 3,600,000 ms old. A market stamped at
		// time T is evicted by the first ten-minute run after T + 1 h, so up to about 70 minutes
		// after stamping.
		Set<Fancy27MarketKey> obsoletedKeys = fancy27MarketCache.asMap().entrySet()
				.stream()
				.filter(e -> e.getValue().getObsoletedTime() > 1
				& (System.currentTimeMillis() - e.getValue().getObsoletedTime()) > 3600000)
				.map(e -> e.getKey())
				.collect(Collectors.toSet());
		if (obsoletedKeys == null || obsoletedKeys.isEmpty()) {
			logger.log(Level.INFO, "There is no overdue obsoleted market");
			return;
		}
		for (Fancy27MarketKey obsoletedKey : obsoletedKeys) {
			Fancy27Market removed = fancy27MarketCache.invalidate(obsoletedKey);
			if (removed != null) {
				logger.log(Level.INFO, "Removed obsoleted Fancy27Market {0} from cache", removed);
			}
		}
	}

	@Scheduled(fixedDelay = 300000, initialDelay = 300000)
	public void closeObsoletedMarket()
	{
		// Returns early when no market is open in the database or the cache is empty. After a
		// restart, nothing is closed until polling has refilled the cache.
		List<Long> dbFancyMarketIds = dbHandler.listOpenF27FMarket();
		if (!CommonUtils.hasElement(dbFancyMarketIds) || fancy27MarketCache.size() <= 0) {
			return;
		}
		Set<Long> allFancyMarketIds = fancy27MarketCache.asMap().values()
				.stream()
				.map(fm -> fm.getMarketId())
				.collect(Collectors.toSet());
		for (Long dbFancyMarketId : dbFancyMarketIds) {
			// Any open database market whose id no cached entry holds is closed, which includes
			// markets just evicted by cleanupObsoleteMarkets.
			if (!allFancyMarketIds.contains(dbFancyMarketId)) {
				dbHandler.closeFancyMarket(dbFancyMarketId);
				logger.log(Level.INFO, "Closed fair fancy market: {0}", String.valueOf(dbFancyMarketId));
			}
		}
	}

	@PreDestroy
	public void stop()
	{
		try {
			// shutdownNow interrupts running fetches and drops queued ones. Throwables are
			// ignored, so the second pool is shut down even if the first fails.
			collectHasFancyMarketExecutor.shutdownNow();
		} catch (Throwable e) {
			// Just ignore
		}
		try {
			collectNonFancyMarketExecutor.shutdownNow();
		} catch (Throwable e) {
			// Just ignore
		}
		logger.log(Level.SEVERE, "{0} stopped.", this.getClass().getSimpleName());
	}

}
