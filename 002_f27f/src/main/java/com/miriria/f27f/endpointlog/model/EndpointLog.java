/*
 * Carries one logged endpoint call: its label, client IP, argument text, response text, and local
 * start and end times. Values are set only through the full constructor, since there are no
 * setters. The no-arg constructor leaves everything null.
 */
package com.miriria.f27f.endpointlog.model;

import java.time.LocalDateTime;

public class EndpointLog {

	private String name;
	private String ipAddress;
	private String request;
	private String response;
	/**
	 * Local times with no zone; EndpointLogService reads them in the JVM default zone.
	 */
	private LocalDateTime startTime;
	private LocalDateTime endTime;
	
	public EndpointLog() {
		super();
	}
	
	public EndpointLog(String name, String ipAddress, String request, String response, LocalDateTime startTime,
			LocalDateTime endTime) {
		super();
		this.name = name;
		this.ipAddress = ipAddress;
		this.request = request;
		this.response = response;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public String getName() {
		return name;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getRequest() {
		return request;
	}

	public String getResponse() {
		return response;
	}

	public LocalDateTime getStartTime() {
		return startTime;
	}

	public LocalDateTime getEndTime() {
		return endTime;
	}

	@Override
	public String toString() {
		return "EndpointLog(name=" + this.getName() + ", ipAddress=" + this.getIpAddress() + ", request=" + this.getRequest() + ", response=" + this.getResponse() + ", startTime=" + this.getStartTime() + ", endTime=" + this.getEndTime() + ")";
	}
	
	
	

}
