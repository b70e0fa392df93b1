package com.zallador.apigateway.runtime.provider.factory.convertors;

import com.zallador.apigateway.packages.IntervalUnit;
import com.zallador.apigateway.runtime.provider.factory.convertors.bean.MonitorAlert;
import com.zallador.pg.common.BaseCommonUtils;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class contains the utility methods required by the ESB configuration converted to perform 
 * various conversion tasks.
 * 
 */
public class ConverterUtils
{
	
	/**
	 * Protected so the class holds static helpers only, while subclassing is still allowed.
	 */
	protected ConverterUtils()
	{}

	/**
	 * Adds one (ALERT_Q, MonitorAlert) pair only when both interval and frequency have values.
	 * Only the first entry of each list is used.
	 */
	public static void populateAlert(ArrayList<Object> propertyList, List<String> alertInterval,
			List<String> alertIntervalUnit, List<String> alertFrequency, List<String> alertMessage)
	{
		MonitorAlert alert;
		if (CollectionUtils.neitherNullNorEmpty(alertInterval)
				&& CollectionUtils.neitherNullNorEmpty(alertFrequency))
		{
			// The calendar week and month units match case-insensitively. Their interval must be an
			// integer, because Integer.parseInt below throws NumberFormatException otherwise.
			boolean isSpecialIntervalUnit = IntervalUnit.CALENDAR_WEEK.getValue()
					.equalsIgnoreCase(alertIntervalUnit.get(0))
					|| IntervalUnit.CALENDAR_MONTH.getValue().equalsIgnoreCase(alertIntervalUnit.get(0));
			if (!isSpecialIntervalUnit)
			{
				alert = new MonitorAlert(BaseCommonUtils.getConvertedAlertInterval(alertInterval.get(0),
						alertIntervalUnit.get(0)), alertFrequency.get(0), alertMessage.get(0));
			}
			else
			{

				alert = new MonitorAlert(BaseCommonUtils.getIntervalForCalendarWeekAndMonth(
						Integer.parseInt(alertInterval.get(0)), alertIntervalUnit.get(0)),
						alertFrequency.get(0), alertMessage.get(0));
			}

			propertyList.add(MonitorAlert.ALERT_Q);
			propertyList.add(alert);
		}
	}

}
