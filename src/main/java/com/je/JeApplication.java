/*
 * Starts the Spring Boot application and, as a WebMvcConfigurer, adds one argument resolver to
 * Spring MVC. That resolver lets any controller method declare a MethodArgument parameter. It
 * fills that parameter with the servlet request and response of the call being handled.
 */
package com.je;

import com.je.core.base.MethodArgument;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 启动类：Spring MVC 跑在内嵌的 servlet 容器中，控制器方法的 MethodArgument 参数由此构造
 */
@SpringBootApplication
public class JeApplication implements WebMvcConfigurer {

	public static void main(String[] args) {
		SpringApplication.run(JeApplication.class, args);
	}

	@Override
	public void addArgumentResolvers(List<HandlerMethodArgumentResolver> resolvers) {
		resolvers.add(new HandlerMethodArgumentResolver() {
			@Override
			public boolean supportsParameter(MethodParameter parameter) {
				// The type is matched with ==, so only a parameter declared exactly as
				// MethodArgument is resolved here; a subclass parameter is not.
				return parameter.getParameterType() == MethodArgument.class;
			}

			@Override
			public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
					NativeWebRequest webRequest, WebDataBinderFactory binderFactory) {
				// A new MethodArgument is built for each call, wrapping the native request and
				// response; no data binding or validation happens here.
				return new MethodArgument(webRequest.getNativeRequest(HttpServletRequest.class),
						webRequest.getNativeResponse(HttpServletResponse.class));
			}
		});
	}
}
