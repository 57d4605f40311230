/*
 * Creates a new AuthorizeService instance on every getAuthorizeService call.
 */
package com.galnovan.boxassistant.social.shared.view;

/**
 * 服务工厂类，通过此工厂类生成相应的服务接口对象
 * 
 */
public class ServiceFactory {

	/**
	 * 获得用户验证服务接口的对象
	 */
	public static IAuthorizeService getAuthorizeService() {
		return new AuthorizeService();
	}
}
