/*
 * Wraps each server endpoint in a static method that puts its arguments into a RequestParams under
 * the field names the endpoint expects, then POSTs them through a new AsyncHttpClient set to
 * APIManager.connectTimeout. No method returns data, and the handler passed in is the only route
 * by which a response reaches the caller. No state is shared between calls, so they can be made in
 * any order, and each call uses its own client. Numeric arguments become decimal strings before
 * they are added. An exception thrown while building or sending a request is caught and discarded,
 * so the caller gets neither a return value nor a rethrow.
 */
package com.valbefen.daoyou.server;

import com.valbefen.daoyou.server.http.AsyncHttpClient;
import com.valbefen.daoyou.server.http.AsyncHttpResponseHandler;
import com.valbefen.daoyou.server.http.RequestParams;

public class ServerManager {

	/**
	 * Posts phone, auth_code, password and jiguang_id. The same jiguang_id field is also sent by
	 * loginWithPhoneNum, loginWithAccount and findUserPwd.
	 */
	public static void registWithPhoneNum(AsyncHttpResponseHandler handler, String phone, String auth_code, String password, String jiguang_id) {
		String url = APIManager.CMD_REGISTERUSERWITHPHONENUM;
		try {
			RequestParams params = new RequestParams();
			params.put("phone", phone);
			params.put("auth_code", auth_code);
			params.put("password", password);
			params.put("jiguang_id", jiguang_id);
			
			// Each call builds its own client, so the timeout set here applies only to this
			// request. setTimeout is called before post so the request goes out with
			// APIManager.connectTimeout.
			AsyncHttpClient asyHttpClient = new AsyncHttpClient();
			asyHttpClient.setTimeout(APIManager.connectTimeout);
			asyHttpClient.post(url, params, handler);
		} catch (Exception e) {
		}
	}
	/**
	 * Same field set and flow as registWithPhoneNum, but it posts to the register_user1 address
	 * and adds yqshouji as a fifth field.
	 */
	public static void registWithPhoneNum1(AsyncHttpResponseHandler handler, String phone, String auth_code, String password, String jiguang_id,String yqshouji ) {
		String url = APIManager.CMD_REGISTERUSERWITHPHONENUMYQ;
		try {
			RequestParams params = new RequestParams();
			params.put("phone", phone);
			params.put("auth_code", auth_code);
			params.put("password", password);
			params.put("jiguang_id", jiguang_id);
			params.put("yqshouji", yqshouji);
			
			AsyncHttpClient asyHttpClient = new AsyncHttpClient();
			asyHttpClient.setTimeout(APIManager.connectTimeout);
			asyHttpClient.post(url, params, handler);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Posts only userid and pwd. Unlike loginWithAccount, it sends no jiguang_id.
	 */
	public static void registWithAccount(AsyncHttpResponseHandler handler, String userid, String pwd) {
		String url = APIManager.CMD_REGISTERUSERWITHACCOUNT;
		try {
			RequestParams params = new RequestParams();
			params.put("userid", userid);
			params.put("pwd", pwd);
			
			AsyncHttpClient asyHttpClient = new AsyncHttpClient();
			asyHttpClient.setTimeout(APIManager.connectTimeout);
			asyHttpClient.post(url, params, handler);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Sends auth_code in place of a password, so this request has no password field.
	 */
	public static void loginWithPhoneNum(AsyncHttpResponseHandler handler, String phone, String auth_code, String jiguang_id) {
		String url = APIManager.CMD_LOGINWITHPHONENUM;
		try {
			RequestParams params = new RequestParams();
			params.put("phone", phone);
			params.put("auth_code", auth_code);
			params.put("jiguang_id", jiguang_id);

			AsyncHttpClient asyHttpClient = new AsyncHttpClient();
			asyHttpClient.setTimeout(APIManager.connectTimeout);
			asyHttpClient.post(url, params, handler);
		} catch (Exception e) {
		}
	}
	
	public static void loginWithAccount(AsyncHttpResponseHandler handler, String userid, String pwd, String jiguang_id) {
		String url = APIManager.CMD_LOGINWITHACCOUNT;
		try {
			RequestParams params = new RequestParams();
			params.put("userid", userid);
			params.put("pwd", pwd);
			params.put("jiguang_id", jiguang_id);

			AsyncHttpClient asyHttpClient = new AsyncHttpClient();
			asyHttpClient.setTimeout(APIManager.connectTimeout);
			asyHttpClient.post(url, params, handler);
		} catch (Exception e) {
		}
	}
	
	public static void getAuthCode(AsyncHttpResponseHandler handler, String phone) {
		String url = APIManager.CMD_GETAUTHCODE;
		try {
			RequestParams params = new RequestParams();
			params.put("phone", phone);
			
			AsyncHttpClient asyHttpClient = new AsyncHttpClient();
			asyHttpClient.setTimeout(APIManager.connectTimeout);
			asyHttpClient.post(url, params, handler);
		} catch (Exception e) {
		}
	}

	/**
	 * imgData goes out as an ordinary string field named img_data, so the caller must supply any
	 * image already encoded as text. A null argument is handed to put unchanged.
	 */
	public static void sendFeedback(AsyncHttpResponseHandler handler, String user_uid, String text, String imgData, String contact) {
		String url = APIManager.CMD_SENDFEEDBACK;
		try {
			RequestParams params = new RequestParams();
			params.put("user_uid", user_uid);
			params.put("text", text);
			params.put("img_data", imgData);
			params.put("contact", contact);
			
			AsyncHttpClient asyHttpClient = new AsyncHttpClient();
			asyHttpClient.setTimeout(APIManager.connectTimeout);
			asyHttpClient.post(url, params, handler);
		} catch (Exception e) {
		}
	}

	/**
	 * Takes login_uid as a String and posts it as given. logout, registerDeviceToken and the other
	 * user-update calls take it as an int and convert it.
	 */
	public static void updateUserPwd(AsyncHttpResponseHandler handler, String user_uid, String login_uid, String pwd) {
		String url = APIManager.CMD_UPDATEUSERPWD;
		try {
			RequestParams params = new RequestParams();
			params.put("user_uid", user_uid);
			params.put("login_uid", login_uid);
			params.put("pwd", pwd);
			
			AsyncHttpClient asyHttpClient = new AsyncHttpClient();
			asyHttpClient.setTimeout(APIManager.connectTimeout);
			asyHttpClient.post(url, params, handler);
		} catch (Exception e) {
		}
	}
	
	/**
	 * The new password travels in new_pwd, not in the pwd field that updateUserPwd and
	 * loginWithAccount use.
	 */
	public static void findUserPwd(AsyncHttpResponseHandler handler, String phone, String auth_code, String new_pwd, String jiguang_id) {
		String url = APIManager.CMD_FINDUSERPWD;
		try {
			RequestParams params = new RequestParams();
			params.put("phone", phone);
			params.put("auth_code", auth_code);
			params.put("new_pwd", new_pwd);
			params.put("jiguang_id", jiguang_id);
			
			AsyncHttpClient asyHttpClient = new AsyncHttpClient();
			asyHttpClient.setTimeout(APIManager.connectTimeout);
			asyHttpClient.post(url, params, handler);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Takes only the handler and adds no fields before posting.
	 */
	public static void getRecommendedRegions(AsyncHttpResponseHandler handler) {
		String url = APIManager.CMD_GETRECOMMENDEDREGIONS;
		try {
			RequestParams params = new RequestParams();
			
			AsyncHttpClient asyHttpClient = new AsyncHttpClient();
			asyHttpClient.setTimeout(APIManager.connectTimeout);
			asyHttpClient.post(url, params, handler);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Both ints are converted with Integer.toString, so from=20 and count=10 are posted as "20"
	 * and "10". There is no range check, so a negative value is sent as given.
	 */
	public static void getNews(AsyncHttpResponseHandler handler, int from, int count) {
		String url = APIManager.CMD_GETNEWS;
		try {
			RequestParams params = new RequestParams();
			params.put("from", Integer.toString(from));
			params.put("count", Integer.toString(count));
			
			AsyncHttpClient asyHttpClient = new AsyncHttpClient();
			asyHttpClient.setTimeout(APIManager.connectTimeout);
			asyHttpClient.post(url, params, handler);
		} catch (Exception e) {
		}
	}
	/**
	 * The coordinates become strings by concatenation with "", which uses Double.toString. So 31.5
	 * becomes "31.5", while 0.0001 becomes "1.0E-4" in exponent form.
	 */
	public static void searchRegions(AsyncHttpResponseHandler handler, String keyword, String stateName, double ptLat, double ptLng) {
		String url = APIManager.CMD_SEARCHREGIONS;
		try {
			RequestParams params = new RequestParams();
			params.put("keyword", keyword);
			params.put("state_name", stateName);
			params.put("pt_lat", ptLat + "");
			params.put("pt_lng", ptLng + "");
			
			AsyncHttpClient asyHttpClient = new AsyncHttpClient();
			asyHttpClient.setTimeout(APIManager.connectTimeout);
			asyHttpClient.post(url, params, handler);
		} catch (Exception e) {
		}
	}	
	/**
	 * region_uid is an int here and is converted. createOrder, getRegion and getPayStatus take it
	 * as a String and post it unchanged.
	 */
	public static void getPlace(AsyncHttpResponseHandler handler,int region_uid) {
		String url = APIManager.CMD_GETPLACE;
		try {
			RequestParams params = new RequestParams();
			params.put("region_uid", Integer.toString(region_uid));
			
			AsyncHttpClient asyHttpClient = new AsyncHttpClient();
			asyHttpClient.setTimeout(APIManager.connectTimeout);
			asyHttpClient.post(url, params, handler);
		} catch (Exception e) {
		}
	}
	/**
	 * type is posted as its decimal string, for example 2 becomes "2".
	 */
	public static void getOrders(AsyncHttpResponseHandler handler,String user_uid,int type) {
		String url = APIManager.CMD_GETORDERS;
		try {
			RequestParams params = new RequestParams();
			params.put("user_uid", user_uid);
			params.put("type", Integer.toString(type));
			
			AsyncHttpClient asyHttpClient = new AsyncHttpClient();
			asyHttpClient.setTimeout(APIManager.connectTimeout);
			asyHttpClient.post(url, params, handler);
		} catch (Exception e) {
		}
	}
	/**
	 * login_uid is converted with Integer.toString, so a value of 0 is sent as "0" rather than
	 * left out.
	 */
	public static void logout(AsyncHttpResponseHandler handler,String user_uid,int login_uid) {
		String url = APIManager.CMD_LOGOUT;
		try {
			RequestParams params = new RequestParams();
			params.put("user_uid", user_uid);
			params.put("login_uid", Integer.toString(login_uid));
			
			AsyncHttpClient asyHttpClient = new AsyncHttpClient();
			asyHttpClient.setTimeout(APIManager.connectTimeout);
			asyHttpClient.post(url, params, handler);
		} catch (Exception e) {
		}
	}
	/**
	 * login_uid and device_type are posted as decimal strings alongside device_token, which is
	 * sent exactly as given.
	 */
	public static void  registerDeviceToken(AsyncHttpResponseHandler handler,String user_uid,int login_uid,int device_type,String device_token) {
		String url = APIManager.CMD_REGISTERDEVICETOKEN;
		try {
			RequestParams params = new RequestParams();
			params.put("user_uid", user_uid);
			params.put("login_uid", Integer.toString(login_uid));
			params.put("device_type", Integer.toString(device_type));
			params.put("device_token", device_token);
			
			AsyncHttpClient asyHttpClient = new AsyncHttpClient();
			asyHttpClient.setTimeout(APIManager.connectTimeout);
			asyHttpClient.post(url, params, handler);
		} catch (Exception e) {
		}
	}
	/**
	 * order_uid is an int here. cancelOrder and the three-argument payOrder take it as a String.
	 */
	public static void  deleteOrder(AsyncHttpResponseHandler handler,String user_uid,int order_uid) {
		String url = APIManager.CMD_DELETEORDER;
		try {
			RequestParams params = new RequestParams();
			params.put("user_uid", user_uid);
			params.put("order_uid", Integer.toString(order_uid));
			
			AsyncHttpClient asyHttpClient = new AsyncHttpClient();
			asyHttpClient.setTimeout(APIManager.connectTimeout);
			asyHttpClient.post(url, params, handler);
		} catch (Exception e) {
		}
	}
	
	/**
	 * sex and age are plain ints turned into decimal strings, and address is passed through
	 * unchanged.
	 */
	public static void  updateUserInfo(AsyncHttpResponseHandler handler,String user_uid,int login_uid,int sex,int age,String address) {
		String url = APIManager.CMD_UPDATEUSERINFO;
		try {
			RequestParams params = new RequestParams();
			params.put("user_uid",user_uid);
            params.put("login_uid",Integer.toString(login_uid));
			params.put("sex",Integer.toString(sex));
			params.put("age", Integer.toString(age));
			params.put("address",address);
			
			AsyncHttpClient asyHttpClient = new AsyncHttpClient();
			asyHttpClient.setTimeout(APIManager.connectTimeout);
			asyHttpClient.post(url, params, handler);
		} catch (Exception e) {
		}
	}



	/**
	 * avatar is a single string field, so the caller must supply it already in text form.
	 */
	public static void  updateUserAvatar(AsyncHttpResponseHandler handler,String user_uid,int login_uid,String avatar) {
		String url = APIManager.CMD_UPDATEUSERAVATAR;
		try {
			RequestParams params = new RequestParams();
			params.put("user_uid",user_uid);
			params.put("login_uid",Integer.toString(login_uid));
			params.put("avatar",avatar);

			AsyncHttpClient asyHttpClient = new AsyncHttpClient();
			asyHttpClient.setTimeout(APIManager.connectTimeout);
			asyHttpClient.post(url, params, handler);
		} catch (Exception e) {
		}
	}

	/**
	 * Sends the new phone together with an auth_code, the same phone-plus-code pairing used by
	 * loginWithPhoneNum and findUserPwd.
	 */
	public static void  updateUserPhone(AsyncHttpResponseHandler handler,String user_uid,int login_uid,String phone,String auth_code) {
		String url = APIManager.CMD_UPDATEUSERPHONE;
		try {
			RequestParams params = new RequestParams();
			params.put("user_uid",user_uid);
			params.put("login_uid",Integer.toString(login_uid));
			params.put("phone",phone);
			params.put("auth_code",auth_code);
			AsyncHttpClient asyHttpClient = new AsyncHttpClient();
			asyHttpClient.setTimeout(APIManager.connectTimeout);
			asyHttpClient.post(url, params, handler);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Shares the pay_order address with the overload below. This version converts an int order id
	 * and sends no phone field.
	 */
	public static void  payOrder(AsyncHttpResponseHandler handler,String user_uid,int order_Uid) {
		String url = APIManager.CMD_PAYORDER;
		try {
			RequestParams params = new RequestParams();
			params.put("user_uid",user_uid);
			params.put("order_uid",Integer.toString(order_Uid));

			AsyncHttpClient asyHttpClient = new AsyncHttpClient();
			asyHttpClient.setTimeout(APIManager.connectTimeout);
			asyHttpClient.post(url, params, handler);
		} catch (Exception e) {
		}
	}
	//创建路线
	public static void  createOrder(AsyncHttpResponseHandler handler,String user_uid,String region_uid) {
		String url = APIManager.CMD_CREATEORDER;
		try {
			RequestParams params = new RequestParams();
			params.put("user_uid",user_uid);
			params.put("region_uid",region_uid);

			AsyncHttpClient asyHttpClient = new AsyncHttpClient();
			asyHttpClient.setTimeout(APIManager.connectTimeout);
			asyHttpClient.post(url, params, handler);
		} catch (Exception e) {
		}
	}
	//支付订单
	public static void  payOrder(AsyncHttpResponseHandler handler,String user_uid,String order_uid,String phone) {
		String url = APIManager.CMD_PAYORDER;
		try {
			RequestParams params = new RequestParams();
			params.put("user_uid",user_uid);
			params.put("order_uid",order_uid);
			params.put("phone",phone);
			AsyncHttpClient asyHttpClient = new AsyncHttpClient();
			asyHttpClient.setTimeout(APIManager.connectTimeout);
			asyHttpClient.post(url, params, handler);
		} catch (Exception e) {
		}
	}
	//取消订单
	public static void  cancelOrder(AsyncHttpResponseHandler handler,String user_uid,String order_uid) {
		String url = APIManager.CMD_CANCELORDER;
		try {
			RequestParams params = new RequestParams();
			params.put("user_uid",user_uid);
			params.put("order_uid",order_uid);
			AsyncHttpClient asyHttpClient = new AsyncHttpClient();
			asyHttpClient.setTimeout(APIManager.connectTimeout);
			asyHttpClient.post(url, params, handler);
		} catch (Exception e) {
		}
	}
	//获取vip类型
	public static void  getVipTypes(AsyncHttpResponseHandler handler) {
		String url = APIManager.CMD_GETVIPTYPES;
		try {
			AsyncHttpClient asyHttpClient = new AsyncHttpClient();
			asyHttpClient.setTimeout(APIManager.connectTimeout);
			// params is null here, whereas getRecommendedRegions, getFilmRegions and getCountries
			// pass an empty RequestParams.
			asyHttpClient.post(url, null, handler);
		} catch (Exception e) {
		}
	}
	//支付购买vip
	public static void  payVip(AsyncHttpResponseHandler handler,String user_uid,String viptype_uid) {
		String url = APIManager.CMD_PAYVIP;
		try {
			RequestParams params = new RequestParams();
			params.put("user_uid",user_uid);
			params.put("viptype_uid",viptype_uid);
			AsyncHttpClient asyHttpClient = new AsyncHttpClient();
			asyHttpClient.setTimeout(APIManager.connectTimeout);
			asyHttpClient.post(url, params, handler);
		} catch (Exception e) {
		}
	}
	/**
	 * Posts only user_uid, and to CMD_PAYVIP_STATUS rather than the pay_vip address that payVip
	 * uses.
	 */
	public static void  payViptype(AsyncHttpResponseHandler handler,String user_uid ) {
		String url = APIManager.CMD_PAYVIP_STATUS;
		try {
			RequestParams params = new RequestParams();
			params.put("user_uid",user_uid);

			AsyncHttpClient asyHttpClient = new AsyncHttpClient();
			asyHttpClient.setTimeout(APIManager.connectTimeout);
			asyHttpClient.post(url, params, handler);
		} catch (Exception e) {
		}
	}
	/**
	 * state_uid is a String and is posted without conversion.
	 */
	public static void  getRegions(AsyncHttpResponseHandler handler,String state_uid ) {
		String url = APIManager.CMD_GETREGIONS;
		try {
			RequestParams params = new RequestParams();
			params.put("state_uid",state_uid);

			AsyncHttpClient asyHttpClient = new AsyncHttpClient();
			asyHttpClient.setTimeout(APIManager.connectTimeout);
			asyHttpClient.post(url, params, handler);
		} catch (Exception e) {
		}
	}
	/**
	 * Takes only the handler and posts an empty RequestParams.
	 */
	public static void  getFilmRegions(AsyncHttpResponseHandler handler) {
		String url = APIManager.CMD_GETFILMREGIONS;
		try {
			RequestParams params = new RequestParams();

			AsyncHttpClient asyHttpClient = new AsyncHttpClient();
			asyHttpClient.setTimeout(APIManager.connectTimeout);
			asyHttpClient.post(url, params, handler);
		} catch (Exception e) {
		}
	}
	/**
	 * region_uid is posted as the caller's string, with no conversion.
	 */
	public static void  getRegion(AsyncHttpResponseHandler handler,String region_uid) {
		String url = APIManager.CMD_GETREGION;
		try {
			RequestParams params = new RequestParams();
			params.put("region_uid",region_uid);

			AsyncHttpClient asyHttpClient = new AsyncHttpClient();
			asyHttpClient.setTimeout(APIManager.connectTimeout);
			asyHttpClient.post(url, params, handler);
		} catch (Exception e) {
		}
	}
	/**
	 * Sends the south-west and north-east corners of a box as four Double.toString strings, under
	 * field names ending in long rather than lng as in searchRegions. The code does not check the
	 * order of the two corners.
	 */
	public static void  getRegionsForLocation(AsyncHttpResponseHandler handler,double sw_point_lat,double sw_point_long,double ne_point_lat,double ne_point_long) {
		String url = APIManager.CMD_GETREGIONSFORLOCATION;
		try {
			RequestParams params = new RequestParams();
			params.put("sw_point_lat",sw_point_lat + "");
			params.put("sw_point_long",sw_point_long + "");
			params.put("ne_point_lat",ne_point_lat + "");
			params.put("ne_point_long",ne_point_long + "");
			AsyncHttpClient asyHttpClient = new AsyncHttpClient();
			asyHttpClient.setTimeout(APIManager.connectTimeout);
			asyHttpClient.post(url, params, handler);
		} catch (Exception e) {
		}
	}
	/**
	 * country_uid is posted as given.
	 */
	public static void  getStates(AsyncHttpResponseHandler handler,String country_uid) {
		String url = APIManager.CMD_GETSTATES;
		try {
			RequestParams params = new RequestParams();
			params.put("country_uid",country_uid);

			AsyncHttpClient asyHttpClient = new AsyncHttpClient();
			asyHttpClient.setTimeout(APIManager.connectTimeout);
			asyHttpClient.post(url, params, handler);
		} catch (Exception e) {
		}
	}
	/**
	 * Takes only the handler and posts an empty RequestParams.
	 */
	public static void  getCountries(AsyncHttpResponseHandler handler) {
		String url = APIManager.CMD_GETCOUNTRIES;
		try {
			RequestParams params = new RequestParams();

			AsyncHttpClient asyHttpClient = new AsyncHttpClient();
			asyHttpClient.setTimeout(APIManager.connectTimeout);
			asyHttpClient.post(url, params, handler);
		} catch (Exception e) {
		}
	}
	/**
	 * Sends user_uid and region_uid, both as Strings posted unchanged.
	 */
	public static void  getPayStatus(AsyncHttpResponseHandler handler,String user_uid,String region_uid) {
		String url = APIManager.CMD_GETPAYSTATUS;
		try {
			RequestParams params = new RequestParams();
			params.put("user_uid",user_uid);
			params.put("region_uid",region_uid);
			AsyncHttpClient asyHttpClient = new AsyncHttpClient();
			asyHttpClient.setTimeout(APIManager.connectTimeout);
			asyHttpClient.post(url, params, handler);
		} catch (Exception e) {
		}
	}
	/**
	 * Posts under the field name state_name, the same key searchRegions uses for its stateName
	 * argument.
	 */
	public static void  getCities(AsyncHttpResponseHandler handler,String state_name) {
		String url = APIManager.CMD_GETCITIES;
		try {
			RequestParams params = new RequestParams();
			params.put("state_name",state_name);

			AsyncHttpClient asyHttpClient = new AsyncHttpClient();
			asyHttpClient.setTimeout(APIManager.connectTimeout);
			asyHttpClient.post(url, params, handler);
		} catch (Exception e) {
		}
	}




}
