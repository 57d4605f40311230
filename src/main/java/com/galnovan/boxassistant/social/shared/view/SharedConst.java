package com.galnovan.boxassistant.social.shared.view;

import com.galnovan.boxassistant.utils.NetSourceUtil;

/**
	 * 配置文件
	 */
	public class SharedConst {
		/**
		 * Login statuses are 7 to 12 and registration statuses 1 to 6. RegistActivity.Result tells
		 * them apart by value alone, so the two ranges must stay disjoint.
		 */
		public static final boolean DEBUG = false;
		// 登陆返回状态
		public static final int LOGIN_SUCCESS = 7;// 登陆成功
		public static final int LOGIN_USERID_NOT_EXIST = 8;// 用户ID不存在
		public static final int LOGIN_ACTION_NULL = 9;// 动作为空
		public static final int LOGIN_VCODE_ERROR = 10;// 验证码错误
		public static final int LOGIN_ACTION_OVER = 11;// 越权操作
		public static final int OTHER = 12;// 其它

		// 注册返回状态
		public static final int REGIST_SUCCESS = 1;// 注册成功
		public static final int REGIST_USERID_EXIST = 2;// 用户存在
		public static final int REGIST_ACTION_NULL = 3;// 动作为空
		public static final int REGIST_PARAMS_ERROR = 4;// 参数错误
		public static final int REGIST_ACTION_OVER = 5;// 越权操作
		public static final int REGIST_SUCCESS_CODE_FAILED = 6;// 成功却失败
		// 数据连接
		private static final String officialUrl = "https://www.boxvendor.example/m/promote/appreg.aspx";
		private static final String testUrl = "http://" + System.getProperty("boxassistant.serverAddress", "203.0.113.18") + ":9999/m/promote/appreg.aspx";
		/**
		 * The test switch (NetSourceUtil.isTest) points this at testUrl. SHARED_URL is the only
		 * public one of the two.
		 */
		public static final String SHARED_URL = NetSourceUtil.getInstance().isTest() ? testUrl : officialUrl;// 正式环境
		public static final String GALNOVAN_STORE = "https://www.boxvendor.example/m/shop/index.asp";
		public static final String GALNOVAN_PROGTOCL = "https://www.boxvendor.example/protocol.aspx";
		/**
		 * These have the same values as the private LOGIN and REGIST constants that RegistActivity
		 * passes to the service.
		 */
		public static final int REGIST = 200;// 注册
		public static final int LOGIN = 100;// 登录
		public static final String USER_SHARED_URL="https://www.boxvendor.example/vnum.aspx?pcode=YOUR_PCODE";
	}
