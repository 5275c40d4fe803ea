/*
 * Holds two X/Y pairs of double-array lists (sfmin and st) for building day charts. The getters
 * and setters hand out and replace the list references. The default constructor starts with four
 * empty ArrayLists. The eight-list constructor stores only the sfmin and st lists; its fuel and
 * mileage arguments are not kept.
 */
package cw.cex.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 設置回傳圖片要用的數據
 */
public class MileageFuelForDayPicData
{
	private List<double[]> m_sfminX;
	private List<double[]> m_sfminY;

	private List<double[]> m_stY;
	private List<double[]> m_stX;

	public MileageFuelForDayPicData()
	{
		m_sfminX = new ArrayList<double[]>();
		m_sfminY = new ArrayList<double[]>();
		m_stY = new ArrayList<double[]>();
		m_stX = new ArrayList<double[]>();
	}

	public MileageFuelForDayPicData(List<double[]> m_sfminX, List<double[]> m_sfminY,
			List<double[]> m_stY, List<double[]> m_stX, List<double[]> m_fuelY,
			List<double[]> m_fuelX, List<double[]> m_mailageY, List<double[]> m_mailageX)
	{
		// The lists are kept by reference, so the caller's later changes show here. A null
		// argument leaves a null field, unlike the default constructor.
		this.m_sfminX = m_sfminX;
		this.m_sfminY = m_sfminY;
		this.m_stY = m_stY;
		this.m_stX = m_stX;
	}

	public List<double[]> getM_sfminX()
	{
		return m_sfminX;
	}

	public void setM_sfminX(List<double[]> m_sfminX)
	{
		this.m_sfminX = m_sfminX;
	}

	public List<double[]> getM_sfminY()
	{
		return m_sfminY;
	}

	public void setM_sfminY(List<double[]> m_sfminY)
	{
		this.m_sfminY = m_sfminY;
	}

	public List<double[]> getM_stY()
	{
		return m_stY;
	}

	public void setM_stY(List<double[]> m_stY)
	{
		this.m_stY = m_stY;
	}

	public List<double[]> getM_stX()
	{
		return m_stX;
	}

	public void setM_stX(List<double[]> m_stX)
	{
		this.m_stX = m_stX;
	}

}
