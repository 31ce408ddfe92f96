/*
 * Exposes an HTTP endpoint that places a bet with an external placebet service. The market id is
 * expanded by CommonUtils, and the last-update time is looked up in the shared market cache,
 * falling back to the current time. A query string is then built and signed with an upper-case
 * SHA-256 digest of the query plus a configured token, which is sent in the x-seckey header. The
 * signed query is sent as a GET request, and the first row of the JSON reply's table is returned.
 * Any failure during the call or parsing is logged and rethrown as IntegrationException.
 */
package com.miriria.f27f.controller;

import com.miriria.f27f.cache.F27FMarketCache;
import com.miriria.f27f.exception.IntegrationException;
import com.miriria.f27f.model.Fancy27Market;
import com.miriria.f27f.model.Fancy27MarketKey;
import com.miriria.f27f.model.Fancy27PlaceBetResult;
import com.miriria.f27f.model.Fancy27PlaceBetResultContainer;
import com.miriria.f27f.util.CommonUtils;
import com.miriria.f27f.util.HttpUtil;
import com.miriria.f27f.util.JsonConverterUtil;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = {"/bet"})
public class F27FBetPlacementController {

	private static final Logger logger = Logger.getLogger(F27FBetPlacementController.class.getName());

	// Name of the request header that carries the signature from encodeQueryString.
	private static final String XSECKEY = "x-seckey";

	// Sent as userid in every placebet query, whatever userId the request carries.
	private static final long externalUserId = 10;

	@Value("${env.merito.f27f.placebet.host:}")
	private String host;

	@Value("${env.merito.f27f.placebet.token:}")
	private String token;

	@Value("${env.merito.f27f.placebet.webkey:}")
	private String webKey;

	@Autowired
	private F27FMarketCache fancy27MarketCache;


	@RequestMapping(value = "/place")
	public Fancy27PlaceBetResult placeBet(@RequestParam("userId") Long userId,
											 @RequestParam("marketId") String marketId,
											 @RequestParam("selectionId") Long selectionId,
											 @RequestParam("stake") BigDecimal stake,
											 @RequestParam("betType") String betType,
											 @RequestParam("odds") BigDecimal odds,
											 @RequestParam("size") BigDecimal size,
											 @RequestParam("lastUpdateDt") Long lastUpdateDt) {
		logger.log(Level.INFO, "Fancy27BetPlacementService > receive placeBet request with params userId={0}, marketId={1}, " +
				"selectionId={2}, stake={3}, betType={4}, odds={5}, size={6}, lastUpdateDt={7}",
				new Object[]{userId, marketId, selectionId, stake, betType, odds, size, lastUpdateDt});
		// Integer.valueOf runs outside the try block, so a non-numeric or out-of-range marketId
		// throws NumberFormatException rather than IntegrationException.
		String fullMarketId = CommonUtils.getMarketId(Integer.valueOf(marketId));
		// The lastUpdateDt request parameter is overwritten here, so the client's value appears
		// only in the log above.
		lastUpdateDt = getLastupdateDate(Long.valueOf(marketId), selectionId);
		// betType is upper-cased before encoding. odds and size are truncated by longValue, so
		// odds 1.95 is sent as 1. stake keeps its BigDecimal text form.
		String queryString = getQueryString(externalUserId, fullMarketId, selectionId,
				stake, betType.toUpperCase(), odds.longValue(), size.longValue(), lastUpdateDt);
		String fullUrl = "http://" + host + "/usermasterapi?" + queryString;
		// Stays null if the request itself fails, so the error message then reads "Response
		// message: null".
		String result = null;
		try {
			// The digest covers exactly the queryString that is sent, so both must come from the
			// same string.
			Map<String, String> extraProperties = Collections.singletonMap(XSECKEY, encodeQueryString(queryString));
			result = HttpUtil.sendGetRequest(fullUrl, extraProperties);
			logger.log(Level.INFO, "Fancy27BetPlacementService > placeBet queryString={0}, result={1}", new Object[]{queryString, result});
			Fancy27PlaceBetResultContainer resultContainer = JsonConverterUtil.fromJson(result, Fancy27PlaceBetResultContainer.class);
			// An empty table throws IndexOutOfBoundsException here, which the catch below turns
			// into IntegrationException.
			return resultContainer.getTable().get(0);
		} catch (Exception e) {
			String message = "Cannot place Fancy27 bet url=" + fullUrl + ". Response message: " + result;
			logger.log(Level.SEVERE, message, e);
			throw new IntegrationException(message, e);
		}
	}

	// Appends the token to the query and returns the SHA-256 hash as 64 upper-case hex characters.
	// Any change to the parameter order or encoding in getQueryString therefore changes the header
	// value.
	private String encodeQueryString(String queryString) {
		String plainMessage = queryString + token;
		return DigestUtils.sha256Hex(plainMessage).toUpperCase();
	}

	/**
	 * Builds the placebet query string:
	 * operation=placebet&userid=..&marketid=..&sectionid=..&stake=..&bettype=..&odds=..&size=..&lastupdatedt=..&webkey=..
	 */
	private String getQueryString(Long userId, String marketId, Long selectionId, BigDecimal stake,
								   String betType, long odds, long size, Long lastUpdateDt) {
		// The parameter order here is part of the signed text. Only betType is URL-encoded; the
		// other values are appended as their plain string forms.
		StringBuilder sb = new StringBuilder();
		sb.append("operation=placebet");
		sb.append("&userid=").append(userId);
		sb.append("&marketid=").append(marketId);
		sb.append("&sectionid=").append(selectionId);
		sb.append("&stake=").append(stake);
		sb.append("&bettype=").append(URLEncoder.encode(betType, StandardCharsets.UTF_8));
		sb.append("&odds=").append(odds);
		sb.append("&size=").append(size);
		sb.append("&lastupdatedt=").append(lastUpdateDt);
		sb.append("&webkey=").append(webKey);
		return sb.toString();
	}

	// Scans every cache key for a matching Betfair market id and section id. If several keys
	// match, findAny may return any of them. The current time is returned when no key matches or
	// when the date conversion fails.
	private long getLastupdateDate(long bfMarketId, long sectionId) {
		Optional<Fancy27MarketKey> fancy27MarketKey = fancy27MarketCache.asMap().keySet().stream().
				filter(e -> e.getBfMarketId() == bfMarketId && e.getSectionId() == sectionId).findAny();
		if (fancy27MarketKey.isPresent()) {
			// If the entry is removed between the scan and this get, the null market fails inside
			// the try below, and the current time is used.
			Fancy27Market fancy27Market = fancy27MarketCache.get(fancy27MarketKey.get());
			try {
				// Reads the market's lastUpdate as a GMT time and returns it as epoch
				// milliseconds.
				return CommonUtils.convertToLocalDate(fancy27Market.getLastUpdate(), "GMT").getTime();
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error in convertToLocalDate of market " + fancy27Market, e);
			}
		} else {
			logger.log(Level.INFO, "Cannot find Fancy27MarketKey corresponds to bfMarketId={0}, sectionId={1}",
					new Object[]{String.valueOf(bfMarketId), String.valueOf(sectionId)});
		}
		return System.currentTimeMillis();
	}
}
