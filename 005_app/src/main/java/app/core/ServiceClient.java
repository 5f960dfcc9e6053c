/*
 * Calls a score web service over HTTP GET and returns the response body as a string. The request
 * parameters are held in fields, which are set through the constructor, the setters or the
 * saveRecord and updateFlag wrappers. request picks the query for methodType and first checks that
 * its required fields are non-null. The fields persist between calls, so any value left unset
 * carries over into the next request.
 */
package app.core;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

public class ServiceClient {

	// The system property "service.url" points the client at another score server.
	private String serviceUrl = System.getProperty("service.url") != null ? System.getProperty("service.url")
			: "http://www.scores.example/service/service.php";

	/**
	 * 0 means no method is selected; request then returns "" without connecting.
	 */
	private int methodType = 0;

	/**
	 * These match the literal values that request tests.
	 */
	public static final int METHOD_SAVE_RECORD = 1;
	public static final int METHOD_QUERY = 2;
	public static final int METHOD_CHECK_USER = 3;
	public static final int METHOD_SET_FLAG = 4;

	private String softId = null;
	private String type = null;
	private String username = null;
	private String record = null;
	private int flag = 0;

	public ServiceClient(int MethodType, String SoftId, String Type,
			String UserName, String Record, int Flag) {
		this.methodType = MethodType;
		this.softId = SoftId;
		this.type = Type;
		this.username = UserName;
		this.record = Record;
		this.flag = Flag;
	}

	public ServiceClient() {

	}

	/**
	 * 设置调用何种服务类型
	 * @param MethodType
	 */
	public void setMethodType(int MethodType) {
		this.methodType = MethodType;
	}

	/**
	 * 设置软件代号
	 * @param SoftId
	 */
	public void setSoftId(String SoftId) {
		this.softId = SoftId;
	}

	/**
	 * 设置排行榜的种类
	 * @param Type
	 */
	public void setType(String Type) {
		this.type = Type;
	}

	/**
	 * 设置用户名
	 * @param UserName
	 */
	public void setUsername(String UserName) {
		this.username = UserName;
	}

	/**
	 * 设置成绩记录
	 * @param Record
	 */
	public void setRecord(String Record) {
		this.record = Record;
	}

	/**
	 * 设置用户操作权限
	 * @param Flag
	 */
	public void setFlag(int Flag) {
		this.flag = Flag;
	}

	/**
	 * 通过网络调用Web 服务
	 * @return String 字符串形式的返回结果
	 */
	public String request() {
		String url = serviceUrl;
		HttpConnection con = null;
		DataInputStream dis = null;
		try {
			// "" is also returned when a required field is null; methodType values above 4 match
			// no branch and fetch serviceUrl with no query.
			if (this.methodType == 0) {
				return "";
			}
			if (this.methodType == 1) {
				if (this.softId == null || this.type == null
						|| this.username == null || this.record == null) {
					return "";
				}
				// e.g. saveRecord("s1", "week", "u1", "120", 0) yields serviceUrl +
				// "?methodtype=1&softid=s1&type=week&username=u1&record=120", with values appended
				// as given.
				url = url + "?methodtype=" + this.methodType + "&softid="
						+ this.softId + "&type=" + this.type + "&username="
						+ this.username + "&record=" + this.record;
			} else if (this.methodType == 2) {
				if (this.softId == null || this.type == null) {
					return "";
				}
				url = url + "?methodtype=" + this.methodType + "&softid="
						+ this.softId + "&type=" + this.type + "";
			} else if (this.methodType == 3) {
				if (this.softId == null || this.type == null
						|| this.username == null) {
					return "";
				}
				url = url + "?methodtype=" + this.methodType + "&softid="
						+ this.softId + "&type=" + this.type + "&username="
						+ this.username + "";
			} else if (this.methodType == 4) {
				if (this.softId == null || this.type == null) {
					return "";
				}
				// username is not checked for this method and updateFlag does not set it, so it
				// keeps the value from any earlier call.
				url = url + "?methodtype=" + this.methodType + "&softid="
						+ this.softId + "&type=" + this.type + "&username="
						+ this.username + "&flag=" + this.flag + "";
			}

			StringBuffer sb = new StringBuffer("");
			con = (HttpConnection) Connector.open(url);
			dis = new DataInputStream(con.openInputStream());
			int ch;
			// Each byte is cast to one char, so only single-byte text comes through unchanged.
			while ((ch = dis.read()) != -1) {
				sb = sb.append((char) ch);
			}
			dis.close();
			con.close();

			return sb.toString();
		} catch (IOException e) {

			// The exception's text is returned as the result instead of being thrown.
			return e.toString();
		}
	}

	/**
	 * 对WebService 的保存成绩方法的包装
	 * @param softId
	 * @param type
	 * @param username
	 * @param record
	 * @param flag
	 * @return String 字符串形式的返回结果
	 */
	public String saveRecord(String softId, String type, String username, String record, int flag) {
		// flag is stored even though the method 1 query does not send it.
		this.methodType = 1;
		this.softId = softId;
		this.type = type;
		this.username = username;
		this.record = record;
		this.flag = flag;

		return this.request();
	}

	/**
	 * 对WebService 的修改用户权限方法的包装
	 * @param softId
	 * @param type
	 * @param flag
	 * @return String 字符串形式的返回结果
	 */
	String updateFlag(String softId, String type, int flag) {
		this.methodType = 4;
		this.softId = softId;
		this.type = type;
		this.flag = flag;

		return this.request();
	}

}
