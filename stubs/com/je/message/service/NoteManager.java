/*
 * STAND-IN: the SMS gateway (an outside service). It sends nothing and logs each message that it
 * would send.
 */
package com.je.message.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class NoteManager {
	private final Logger log = LoggerFactory.getLogger(NoteManager.class);

	public void send(String phone, String content) {
		log.info("SMS to {}: {}", phone, content);
	}
}
