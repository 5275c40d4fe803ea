package cw.cex.data;

import cw.cex.data.receiver.IAppCarCoordinateReceiver;
import cw.cex.data.receiver.IBindDeviceReceiver;
import cw.cex.data.receiver.IDeviceStatusReceiver;
import cw.cex.data.receiver.IFeedbackReceiver;
import cw.cex.data.receiver.IGetSMSCodeReceiver;
import cw.cex.data.receiver.IMileageAndFuelDayReceiver;
import cw.cex.data.receiver.IMileageAndFuelMonthReceiver;
import cw.cex.data.receiver.INewsListReceiver;
import cw.cex.data.receiver.IPreferenceReceiver;
import cw.cex.data.receiver.IRequestEmailReceiver;
import cw.cex.data.receiver.ITripRecordReceiver;
import cw.cex.data.receiver.IUnBindDeviceReceiver;
import cw.cex.data.receiver.IVerifyMSCodeReceiver;

/**
 * Each request takes a receiver for its result. All requests return boolean except
 * requestServerFeedback, which returns nothing; getProtocolState returns an int.
 */
public interface IProtocolHelper
{


	// MF 主题类型
	int MF_DATA_TYPE_DBI = 1;
	/**
	 * As interface fields these are implicitly public, static and final, so implementors and
	 * callers share one fixed value.
	 */
	int MF_DATA_TYPE_MF = 2;

	/**
	 * The explicit public static changes nothing. These are final constants like the other fields.
	 */
	public static int NEWS_LIST_TYPE_DEFAULT = 0;
	public static int NEWS_LIST_TYPE_TOP = 1;
	/**
	 * 里程油耗数据类型
	 */
	int MFD_TYPE_ALL = 0;

	/**
	 * The non-zero MFD_TYPE values 1, 2, 4 and 8 each take a single separate bit, so any
	 * combination stays distinct: 1|4 = 5, 2|8 = 10. MFD_TYPE_ALL is 0 and has no bits set.
	 */
	int MFD_TYPE_SPEED_FUEL = 1;
	/**
	 * 时间速度图
	 */
	int MFD_TYPE_SPEED_TIME = 2;

	/**
	 * This must stay a power of two not already used, or combined values would become ambiguous.
	 */
	int MFD_TYPE_MFD = 4;

	/**
	 * The highest bit in use is 8, so the next distinct value would be 16.
	 */
	int MFD_TYPE_DPOINT = 8;

	/**
	 * 请求服务器端是否布防/撤防
	 * 
	 * @param listener
	 * @param isFortify
	 *            true为布防，false为撤防
	 * @return
	 */
	public boolean requestServerSetFortifyState(IMaintainFortifyReceiver listener, boolean isFortify);

	/**
	 * 请求服务器手动保养布防
	 * 
	 * @param listener
	 * @return
	 */
	public boolean requestServerManualFortify(IMaintainFortifyReceiver listener);

	/**
	 * 获取车辆状态
	 * 
	 * @param listener
	 * @return
	 */
	public boolean requestServerDeviceStatus(IDeviceStatusReceiver listener);

	/**
	 * 请求获取车辆故障信息
	 * 
	 * @param listener
	 * @return
	 */
	public boolean requestServerFaultCode(IFaultCodeReceiver listener);


	/**
	 * 获取车辆当前位置
	 * 
	 * @param listener
	 * @return
	 */
	public boolean requestServerCarCoordinate(IAppCarCoordinateReceiver listener);

	/**
	 * 绑定设备通信器
	 * 
	 * @param protocol
	 *            协议数据
	 * @param listener
	 * @return
	 */
	public boolean requestBindDevice(String protocol, String carLicense,
			IBindDeviceReceiver listener);

	/**
	 * 解绑设备通信器
	 * 
	 * @param protocol
	 *            协议数据
	 * @param carLicense
	 *            车牌号
	 * @param listener
	 * @return
	 */
	public boolean requestUnBindDevice(String protocol, String carLicense,
			IUnBindDeviceReceiver listener);

	/**
	 * 获取外置设备状态
	 * 
	 * @return
	 */
	public int getProtocolState();

	/**
	 * 个人信息配置
	 * 
	 * @return
	 */
	public boolean requestServerPreference(IPreferenceReceiver listener);

	/**
	 * 意见反馈
	 * 
	 * @param listener
	 * @param content
	 * @param phone
	 */
	public void requestServerFeedback(IFeedbackReceiver listener, String content, String phone);



	/**
	 * 请求用户操作的流水记录
	 * 
	 * @param startDate
	 *            开始日期
	 * @param endDate
	 *            结束日期
	 * @param listener
	 */
	public boolean requestTripRecords(String startDate, String endDate,
			ITripRecordReceiver listener);

	/**
	 * 请求获取短信验证码
	 * 
	 * @param listener
	 * @param phone
	 * @return
	 */
	public boolean requestGetSMSCode(String phone, final String sendtype,
			IGetSMSCodeReceiver listener);

	/**
	 * 请求校验短信验证码
	 * 
	 * @param vericode
	 * @param phone
	 * @param status
	 * @param listener
	 * @return
	 */
	public boolean requestVerifySMSCode(String vericode, String phone, String status,
			IVerifyMSCodeReceiver listener);

	/**
	 * 请求邮箱验证
	 * 
	 * @param listener
	 * @return
	 */
	public boolean requestEmailRegister(String email, String phone, String userid,
			IRequestEmailReceiver listener);

	/**
	 * 里程/油耗日数据
	 * 
	 * @param listener
	 * @param date
	 * @param startTime
	 * @param endTime
	 * @param data_filter
	 * @return
	 */
	public boolean requestServerMileageFuelDataHour(IMileageAndFuelDayReceiver listener, String date,
			String startTime, String endTime, int data_filter);

	/**
	 * 里程/油耗月度汇总数据
	 * 
	 * @param listener
	 * @param startDate
	 * @param endDate
	 * @param data_filter
	 * @return
	 */
	public boolean requestServerMileageFuelDataDay(IMileageAndFuelMonthReceiver listener,
			String startDate, String endDate, int data_filter);

	/**
	 * 平均评分
	 * 
	 * @param listener
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	public boolean requestServerDrivingBehaviorGrade(IDrivingBehaviorOptimizationReceiver listener,
			String startDate, String endDate);


	/**
	 * 获取资讯数据
	 * 
	 * @return
	 */
	public boolean requestServerGetNewsList(INewsListReceiver listener, int type, int id);


}
