/*
 * STAND-IN: the push of messages to a user's browser (an outside service). It pushes nothing and
 * logs each message that it would push.
 */
package com.je.message.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class DwrManager {
	private final Logger log = LoggerFactory.getLogger(DwrManager.class);

	public void sendMsg(String userId, String title, String content, String callFunction, String callParams, boolean showWindow) {
		log.info("Push to user {}: {} {} -> {}", userId, title, content, callFunction);
	}
}
