/*
 * Base class for controllers: it supplies an injected PCServiceTemplate and a shared JsonBuilder.
 * Its toWrite method writes a string straight to the response as UTF-8 HTML.
 */
package com.je.core.base;

import com.je.core.service.PCServiceTemplate;
import com.je.core.util.JsonBuilder;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 控制器基类
 */
public abstract class AbstractDynaController {
	@Autowired
	protected PCServiceTemplate pcServiceTemplate;
	protected JsonBuilder jsonBuilder = new JsonBuilder();

	/**
	 * 把文本写为应答正文
	 */
	protected void toWrite(String text, HttpServletRequest request, HttpServletResponse response) {
		// The content type is set before getWriter, because a charset set after the writer is
		// obtained no longer changes the writer's encoding.
		response.setContentType("text/html;charset=UTF-8");
		try {
			response.getWriter().write(text);
			// flushBuffer commits the response, so status and headers are sent now and can no
			// longer be changed.
			response.flushBuffer();
		} catch (IOException e) {
			// Wrapping the failure unchecked spares controller methods a throws clause.
			throw new UncheckedIOException(e);
		}
	}
}
