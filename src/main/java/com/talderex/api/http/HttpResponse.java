package com.talderex.api.http;

import java.util.List;
import java.util.Map;

/**
 * Http response info include http response content, response code, response message, response headers.
 * 
 * @see RequestHeaders
 *
 */
public class HttpResponse {
	/**
	 * Fields are set once in the constructor and never reassigned; no setters exist.
	 */
	private int responseCode;
	private String message;
	private String responseContent;
	private Map<String, List<String>> responseHeaders;

	/**
	 * Construct a http resonse.
	 * 
	 * @param responseContent
	 * @param responseCode
	 * @param message
	 * @param responseHeaders
	 */
	public HttpResponse(String responseContent, int responseCode,
			String message, Map<String, List<String>> responseHeaders) {
		this.responseCode = responseCode;
		this.message = message;
		this.responseContent = responseContent;
		this.responseHeaders = responseHeaders;
	}

	/**
	 * Get http response content.
	 * @return the http response content
	 */
	public String getResponseContent() {
		return responseContent;
	}

	/**
	 * Get message from http response.
	 * @return the message from http response.
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Get response code from http response.
	 * @return the response code
	 */
	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * Response headers sent by server with http response.
	 * @return response headers
	 */
	public Map<String, List<String>> getResponseHeaders() {
		// Returns the same map the constructor was given, not a copy, so changes made through it
		// are seen by every holder of this response.
		return responseHeaders;
	}

	@Override
	public String toString() {
		// Headers are left out of the text, and the trailing super.toString() appends Object's
		// class name and identity hash, so two responses with equal fields still print
		// differently.
		return "HttpResponse{" + "responseContent='" + responseContent + '\''
				+ ", message='" + message + '\'' + ", responseCode="
				+ responseCode + "} " + super.toString();
	}
}
