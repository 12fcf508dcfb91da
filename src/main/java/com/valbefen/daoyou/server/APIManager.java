/*
 * Holds the server endpoint addresses and the request timeout as public static fields, which
 * ServerManager reads each time it builds a request. Each CMD_* address is made by appending a
 * path to API_PREFIX. The two WX order addresses are written out in full and do not use that
 * prefix. The fields are not final, so other code can reassign them at run time.
 */
package com.valbefen.daoyou.server;

public class APIManager {

	/**
	 * Declared above every CMD_* field because static fields initialize in textual order, so each
	 * concatenation below sees this value. Reassigning it after the class loads leaves every CMD_*
	 * string holding the old prefix, since each was concatenated only once.
	 */
	public static String API_PREFIX = "http://www.tourguide.example:90/Service";
	/**
	 * Written as complete addresses rather than API_PREFIX plus a path, so a change to API_PREFIX
	 * never reaches this field or API_WX_VIPORDER.
	 */
	public static String API_WX_ORDER = "http://www.tourguide.example:90/OrderCreate/WxOrder";
	public static String API_WX_VIPORDER = "http://www.tourguide.example:90/OrderCreate/WxvipOrder";
	public static final int ERR_SUCCESS				=	0;				//响应
	public static final int ERR_FAIL					=	500;			//失败
	
	//相关配置
	public static int  connectTimeout					=	9000;			//timeout	

	// 注册账号
	public static String CMD_REGISTERUSERWITHPHONENUMYQ  = API_PREFIX + "/register_user1";	
	public static String CMD_REGISTERUSERWITHPHONENUM	 	= API_PREFIX + "/register_user";
	public static String CMD_REGISTERUSERWITHACCOUNT	 	= API_PREFIX + "/register_user_with_name";
	// 获取验证码	
	public static String CMD_GETAUTHCODE					= API_PREFIX + "/get_auth_code";
	// 登录
	public static String CMD_LOGINWITHPHONENUM			= API_PREFIX + "/login_with_phone";
	public static String CMD_LOGINWITHACCOUNT			= API_PREFIX + "/login_with_id";
	// 上传反馈
	public static String CMD_SENDFEEDBACK					= API_PREFIX + "/send_feedback";
	// 修改密码
	public static String CMD_UPDATEUSERPWD				= API_PREFIX + "/update_user_pwd";
	// 找回密码
	public static String CMD_FINDUSERPWD					= API_PREFIX + "/find_user_pwd";
	// 获取推荐列表
	public static String CMD_GETRECOMMENDEDREGIONS		= API_PREFIX + "/get_recommended_regions";	
	// 获取资讯列表
	public static String CMD_GETNEWS						= API_PREFIX + "/get_news";
	// 搜索数据
	public static String CMD_SEARCHREGIONS				= API_PREFIX + "/search_regions";
	// 获取地点
	public static String CMD_GETPLACE			= API_PREFIX + "/get_places";
	//获取我的订单
	public static String CMD_GETORDERS					= API_PREFIX + "/get_orders";
	public static String CMD_LOGOUT					   =  API_PREFIX + "/logout";
	public static String CMD_REGISTERDEVICETOKEN	    =  API_PREFIX + "/register_device_token";
	public static String CMD_DELETEORDER                =  API_PREFIX + "/delete_order";
	public static String CMD_UPDATEUSERINFO             = API_PREFIX + "/update_user_info";
	public static String CMD_UPDATEUSERAVATAR             = API_PREFIX + "/update_user_avatar";
	public static String CMD_UPDATEUSERPHONE             =    API_PREFIX +  "/update_user_phone";
	/**
	 * Shared by both payOrder overloads in ServerManager, which send different field sets to this
	 * same address.
	 */
	public static String CMD_PAYORDER   				   = API_PREFIX + "/pay_order";
	public static String CMD_CREATEORDER                 = API_PREFIX + "/create_order";
	public static String CMD_CANCELORDER                 = API_PREFIX + "/cancel_order";
	public static String CMD_GETVIPTYPES                        = API_PREFIX + "/get_viptypes";
	public static String CMD_PAYVIP  = API_PREFIX + "/pay_vip";
	/**
	 * Used by ServerManager.payViptype, which posts only user_uid here; payVip posts to CMD_PAYVIP
	 * instead.
	 */
	public static String CMD_PAYVIP_STATUS  = API_PREFIX + "/update_user_vip_status";
	public static String CMD_GETREGIONS  = API_PREFIX + "/get_regions";
	public static String CMD_GETFILMREGIONS= API_PREFIX + "/get_film_regions";
	public static String CMD_GETREGION=API_PREFIX+ "/get_region";
	public static String CMD_GETSTATES=API_PREFIX+"/get_states";
	public static String CMD_GETCOUNTRIES=API_PREFIX+"/get_countries";
	public static String CMD_GETPAYSTATUS=API_PREFIX+"/get_pay_status";
	public static String CMD_GETREGIONSFORLOCATION=API_PREFIX+"/get_regions_for_location";
	public static String CMD_GETCITIES= API_PREFIX + "/get_cities";

}
