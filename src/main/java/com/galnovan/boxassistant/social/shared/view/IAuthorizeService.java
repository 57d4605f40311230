package com.galnovan.boxassistant.social.shared.view;

/**
 * 用户用户注册和登录业务
 */
public interface IAuthorizeService {
	/**
	 * 验证手机或邮箱
	 * @param loginmessage 客户输入的用户名
	 * @return 验证是否合法
	 */
	public boolean verify(String loginmessage);
	
	/**
	 * 根据机顶盒号查找用户
	 * @param userNmae 机顶盒号
	 * @return 用户
     */
	public TUser findUserByName(String userNmae);
	
	/**注册
	 * @param type
	 * @param user
	 * @return
	 */
	public boolean regist(int type,TUser user);

	/**
	 * AuthorizeService always returns true here, and the server's answer comes through BasicDao's
	 * listener.
	 */
	public boolean login(int type,String loginmessage);
}
