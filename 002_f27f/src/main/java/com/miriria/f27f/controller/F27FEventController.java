/*
 * Lists, for one event, the cached markets that have a positive market id and no obsoleted time.
 * They are returned as Market views sorted by section id. Each request is logged with the client
 * address, which is taken from proxy headers when present.
 */
package com.miriria.f27f.controller;

import com.miriria.f27f.cache.F27FMarketCache;
import com.miriria.f27f.model.Market;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = {"/event"})
public class F27FEventController {

	private static final Logger logger = Logger.getLogger(F27FEventController.class.getName());

	@Autowired
	private F27FMarketCache marketCache;


	@RequestMapping("/list-market")
	public Object listMarkets(@RequestParam("eventId") Long eventId, HttpServletRequest request) {
		logger.log(Level.INFO, "Receive list-market request of eventId {0} from {1}", new Object[]{String.valueOf(eventId), getTrueClientIPAddress(request)});
		List<Market> markets = new LinkedList<>();
		// An obsoletedTime below 1 marks a market as still active. The stream fills the LinkedList
		// created above, so the log below reports the same count that is returned.
		marketCache.asMap().entrySet().stream().filter(e -> e.getKey().getBfEventId() == eventId.longValue()
				&& e.getValue().getMarketId() > 0 && e.getValue().getObsoletedTime() < 1).map(e -> new Market(e.getValue())).
				sorted((m1, m2) -> m1.getSectionId() - m2.getSectionId()).collect(Collectors.toCollection(() -> markets));
		logger.log(Level.INFO, "Receive list-market request of eventId {0} from {1} return {2} markets",
				new Object[]{String.valueOf(eventId), getTrueClientIPAddress(request), markets.size()});
		return markets;
	}

	private String getTrueClientIPAddress(HttpServletRequest request) {

		String ipAddress = request.getHeader("TRUE-CLIENT-IP");
		if (ipAddress == null || ipAddress.isEmpty()) {
			ipAddress = request.getHeader("X-FORWARDED-FOR");
		}
		// An empty X-FORWARDED-FOR is not null, so it skips the remote-address fallback and ends
		// as "".
		if (ipAddress == null) {
			ipAddress = request.getRemoteAddr();
		} else if (ipAddress.contains(",")) {
			ipAddress = ipAddress.split(",")[0];
		}
		return StringUtils.isBlank(ipAddress) ? "" : ipAddress;
	}
}
